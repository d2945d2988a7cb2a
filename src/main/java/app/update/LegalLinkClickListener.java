/*
 * Opens the user agreement (mode 0) or the privacy policy (any other mode) in the default locale,
 * through the activity's service registry. Before opening, it sets the builder's userActed flag.
 */
package app.update;

import android.view.View;

public final class LegalLinkClickListener implements View.OnClickListener {
    public final int mode;
    public final UpdateDialogBuilder builder;

    public LegalLinkClickListener(UpdateDialogBuilder builder, int mode) {
        this.mode = mode;
        this.builder = builder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // The flag is set before the URL is opened, so it is already recorded even if
                // openLegalUrl throws.
                this.builder.userActed = true;
                this.builder.factory.activity.serviceRegistry.openLegalUrl(LegalUrls.userAgreementUrl(LegalUrls.defaultLocale()));
                return;
            default:
                this.builder.userActed = true;
                this.builder.factory.activity.serviceRegistry.openLegalUrl(LegalUrls.privacyPolicyUrl(LegalUrls.defaultLocale()));
                return;
        }
    }
}
