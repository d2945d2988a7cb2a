package app.update;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The retry button of a legal document that failed to load: loads the same URL again. */
public final class RetryClickListener implements View.OnClickListener {
    public final LegalDialogController controller;
    public final String url;
    public final TextView contentView;
    public final ScrollView scrollView;
    public final LinearLayout stateLayout;

    public RetryClickListener(LegalDialogController controller, String url, TextView contentView,
            ScrollView scrollView, LinearLayout stateLayout) {
        this.controller = controller;
        this.url = url;
        this.contentView = contentView;
        this.scrollView = scrollView;
        this.stateLayout = stateLayout;
    }

    @Override
    public void onClick(View view) {
        controller.loadContent(url, contentView, scrollView, stateLayout);
    }
}
