/*
 * Checks at construction that the shared network policy is set and that a default HTTPS hostname
 * verifier exists, throwing IllegalArgumentException otherwise; the instance keeps no state.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public final class AndroidPublisherWebSocketTransport {
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public AndroidPublisherWebSocketTransport() {
        // The policy is checked first, so its absence is reported even when a verifier exists.
        if (RuntimePublisherNetworkPolicies.policy == null) {
            throw new IllegalArgumentException("networkPolicy must not be null");
        }
        final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        new SecureRandom();
        if (hostnameVerifier == null) {
            throw new IllegalArgumentException("Publisher WebSocket dependencies must not be null");
        }
    }
}
