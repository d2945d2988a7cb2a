package app.update;

import app.cast.CastLog;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

/**
 * Logs refresh outcomes under "qr-short-link". It records only the status class and the code
 * length, never the code itself.
 */
public final class ShortLinkLogger implements StateListener {
    public final CastLog logger;

    public ShortLinkLogger(final CastLog logger) {
        this.logger = logger;
    }

    @Override
    public void onStateChanged(final ShortLinkResult result) {
        final StringBuilder append = new StringBuilder("endpointClass=canonical cacheSchema=2 httpStatusBucket=");
        int httpStatus;
        if (result == null) {
            httpStatus = 0;
        }
        else {
            httpStatus = result.httpStatus;
        }
        // The status is reduced to its class, so 404 becomes "4xx". Zero, negative or a null
        // result gives "none", and a null result logs codeLength 0.
        final String line = ReceiverConstants.appendIntAndGet(append.append((httpStatus <= 0) ? "none" : (httpStatus / 100 + "xx")).append(" codeLength="), (result != null) ? result.code.length() : 0, " fallbackReason=none");
        this.logger.debug("qr-short-link", "refresh-success", line);
    }

    @Override
    public void onErrorCode(final int httpStatus) {
        final String message = "endpointClass=canonical cacheSchema=2 httpStatusBucket=" + ((httpStatus <= 0) ? "none" : (httpStatus / 100 + "xx")) + " codeLength=0 fallbackReason=" + "short_link_unavailable";
        this.logger.warn("qr-short-link", "refresh-failed", message);
    }
}
