/*
 * Immutable description of a cast receiver device and how to connect to it. It also holds a
 * thread-safe request list and two volatile timestamps that stay writable. The two short
 * constructors chain into the full one, which replaces null strings with empty ones and clamps
 * numbers, so no string field is null. isValid, hasValidEndpoint and isSupportedTransport each
 * check a different part: the required connection fields, the shape of the endpoint URI, and the
 * transport name.
 */
package app.cast;

import java.net.URI;

public final class ReceiverEndpoint {
    public final String deviceId;
    public final String deviceName;
    public final String modelName;
    public final String manufacturer;
    public final String firmware;
    public final String location;
    public final String pairingCode;
    public final String transport;
    public final String appId;
    public final String endpointUri;
    public final String protocol;
    public final String token;
    public final int maxSenders;
    public final boolean requiresAuth;
    public final String extra;
    public final boolean secure;
    public final boolean local;
    public final int maxRetries;
    public final long connectTimeoutMillis;
    public final long readTimeoutMillis;
    public final String nonce;
    public final long sequence;
    public final long heartbeatMillis;
    public final int revision;
    /** Same value as deviceId, read under this name by the mirror task. */
    public final String id;
    /** Requests seen on this endpoint and the times of the first and last (SourceWatcher's retry check). */
    public final java.util.List<Object> entries = new java.util.concurrent.CopyOnWriteArrayList<Object>();
    public volatile long firstTimestamp;
    public volatile long lastTimestamp;

    public ReceiverEndpoint(long heartbeatMillis, String deviceId, String deviceName, String modelName,
                            String manufacturer, String location) {
        // Delegates with empty firmware and pairing code. As with the eight-argument form, the
        // result has an empty appId and zero timeouts, so isValid returns false for it.
        this(deviceId, deviceName, modelName, manufacturer, "", location, "", heartbeatMillis);
    }

    public String getNonce() {
        return nonce;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTransport() {
        return transport;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public String getLocation() {
        return location;
    }

    public boolean isValid() {
        // The protocol must equal "cast-session/1" exactly, case included. The URI only has to be
        // non-empty here; hasValidEndpoint checks its form.
        return appId.length() > 0 && connectTimeoutMillis > 0L && readTimeoutMillis > 0L
                && endpointUri.length() > 0
                && "cast-session/1".equals(protocol)
                && token.length() > 0;
    }

    public boolean hasValidEndpoint() {
        try {
            URI uri = URI.create(endpointUri);
            boolean validScheme = "tcp".equalsIgnoreCase(uri.getScheme());
            boolean validHost = uri.getHost() != null && uri.getHost().length() > 0;
            boolean validPort = uri.getPort() > 0 && uri.getPort() <= 65535;
            boolean noUserInfo = uri.getRawUserInfo() == null;
            boolean noPath = uri.getRawPath() == null || uri.getRawPath().length() == 0;
            boolean noQuery = uri.getRawQuery() == null;
            boolean noFragment = uri.getRawFragment() == null;
            return validScheme && validHost && validPort && noUserInfo && noPath && noQuery && noFragment;
        } catch (IllegalArgumentException ignored) {
            // URI.create reports syntax errors as IllegalArgumentException, which is turned into
            // false instead of propagating.
            return false;
        }
    }

    public boolean isSupportedTransport() {
        // Names are compared ignoring case, so "MEDIA3" matches, and both native_rtsp and
        // nativeRtsp are accepted.
        return "exo".equalsIgnoreCase(transport)
                || "legacy_exo".equalsIgnoreCase(transport)
                || "media3".equalsIgnoreCase(transport)
                || "rtsp_low_latency".equalsIgnoreCase(transport)
                || "native_rtsp".equalsIgnoreCase(transport)
                || "nativeRtsp".equalsIgnoreCase(transport);
    }

    public ReceiverEndpoint(String deviceId, String deviceName, String modelName, String manufacturer,
                            String firmware, String location, String pairingCode, long heartbeatMillis) {
        this(deviceId, deviceName, modelName, manufacturer, firmware, location, pairingCode,
                "", "", "", "", "", 1, false, "", false, false, 0, 0L, 0L, "", 0L, heartbeatMillis, 0);
    }

    public ReceiverEndpoint(String deviceId, String deviceName, String modelName, String manufacturer,
                            String firmware, String location, String pairingCode, String transport, String appId,
                            String endpointUri, String protocol, String token, int maxSenders,
                            boolean requiresAuth, String extra, boolean secure, boolean local, int maxRetries,
                            long connectTimeoutMillis, long readTimeoutMillis, String nonce, long sequence,
                            long heartbeatMillis, int revision) {
        this.deviceId = deviceId == null ? "" : deviceId;
        // id is copied after the null replacement, so it is never null.
        this.id = this.deviceId;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.modelName = modelName == null ? "" : modelName;
        this.manufacturer = manufacturer == null ? "" : manufacturer;
        this.firmware = firmware == null ? "" : firmware;
        this.location = location == null ? "" : location;
        this.pairingCode = pairingCode == null ? "" : pairingCode;
        this.transport = transport == null ? "" : transport;
        this.appId = appId == null ? "" : appId;
        this.endpointUri = endpointUri == null ? "" : endpointUri;
        this.protocol = protocol == null ? "" : protocol;
        this.token = token == null ? "" : token;
        // Only 0 is replaced by 1; a negative maxSenders is kept as given.
        this.maxSenders = maxSenders == 0 ? 1 : maxSenders;
        this.requiresAuth = requiresAuth;
        this.extra = extra == null ? "" : extra;
        this.secure = secure;
        this.local = local;
        this.maxRetries = Math.max(0, maxRetries);
        this.connectTimeoutMillis = Math.max(0L, connectTimeoutMillis);
        this.readTimeoutMillis = Math.max(0L, readTimeoutMillis);
        this.nonce = nonce == null ? "" : nonce;
        this.sequence = Math.max(0L, sequence);
        // A heartbeat of zero or below becomes 8000 ms.
        this.heartbeatMillis = heartbeatMillis > 0L ? heartbeatMillis : 8000L;
        this.revision = revision;
    }
}
