package app.update;

/** Hears how a QR short-link refresh ended. */
public interface StateListener {
    void onStateChanged(ShortLinkResult result);

    void onErrorCode(int httpStatus);
}
