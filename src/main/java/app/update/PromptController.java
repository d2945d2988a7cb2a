package app.update;

import android.app.Dialog;

/** The one prompt dialog the home screen shows at a time. */
public final class PromptController {
    public Dialog dialog;
}
