package app.cast;

/**
 * The player UI as the DLNA route sees it: MediaRoute holds one while a UI is shown, and a deferred
 * projection that expires shows its text through it.
 */
public interface CastUiController {
    void showMessage(String text, boolean longDuration);
}
