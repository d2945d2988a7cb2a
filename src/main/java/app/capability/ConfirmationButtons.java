package app.capability;

import android.app.Activity;

import app.access.CastSessionOwner;

/**
 * Builds the custom view of a confirmation dialog (the web-page exit confirmation); the returned
 * holder carries the title, message and button views that the caller fills and binds.
 */
public interface ConfirmationButtons {
    CastSessionOwner createDialogView(Activity activity, String primaryText, String secondaryText);
}
