/*
 * Restyles a MediaItemCard button on each focus change by passing the stored layout, the image and
 * the new focused flag to applyButtonStyle.
 */
package app.update;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
	public final MediaItemCard host;
	public final LinearLayout layout;
	public final ImageView image;

	public FocusHighlightListener(MediaItemCard mediaItemCard, LinearLayout linearLayout, ImageView imageView) {
		this.host = mediaItemCard;
		this.layout = linearLayout;
		this.image = imageView;
	}

	@Override
	public final void onFocusChange(View view, boolean focused) {
		this.host.applyButtonStyle(this.layout, this.image, focused);
	}
}
