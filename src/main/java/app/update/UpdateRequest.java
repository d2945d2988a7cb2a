/*
 * Immutable bundle of inputs for one update or legal check: overlay callbacks, handshake session,
 * locale, extras and optional async settings. The short constructor means synchronous, with no
 * NetworkMonitor and a zero timeout. The locale is normalized to en-US or zh-CN.
 */
package app.update;

import app.castplayer.NetworkMonitor;
import app.legal.HandshakeRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class UpdateRequest {
    public final OverlayCard callbacks;
    public final HandshakeRequest session;
    public final String locale;
    public final Map extras;
    public final NetworkMonitor cache;
    public final long timeoutMillis;
    public final boolean async;

    public UpdateRequest(final OverlayCard callbacks, final HandshakeRequest session,
                         final String locale, final HashMap extras) {
        this(callbacks, session, locale, extras, null, 0L, false);
    }

    public UpdateRequest(final OverlayCard callbacks, final HandshakeRequest session,
                  final String locale, final HashMap extras,
                  final NetworkMonitor cache, final long timeoutMillis, final boolean async) {
        this.callbacks = callbacks;
        this.session = session;
        this.locale = LegalUrls.normalizeLocale(locale);
        this.cache = cache;
        this.timeoutMillis = timeoutMillis;
        this.async = async;
        // Extras are copied into an unmodifiable map, so later changes to the caller's map do not
        // show through; a null extras map makes the HashMap copy throw NullPointerException.
        this.extras = Collections.unmodifiableMap(new HashMap(extras));
    }
}
