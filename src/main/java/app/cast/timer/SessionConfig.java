package app.cast.timer;

/**
 * One pointer-overlay session as StartPointerOverlay sets it up (protocol cast-pointer.v1): who
 * (id and generation), what it points at (content kind and revision), how (sync and display mode)
 * and where the sender's WebSocket is (url, token). Two kinds run: a REALTIME LASER pointer, and
 * a MEDIA_SYNC CURSOR mirror that follows the media clock and the sender's cursor assets.
 */
public final class SessionConfig {
    public final String id;
    /** The session's generation id. */
    public final long createdMs;
    /** Protocol version; 1 is the one spoken here. */
    public final int channel;
    public final String contentKind;
    public final String syncMode;
    public final String displayMode;
    public final String url;
    public final String token;
    public final long initialContentRevision;
    /** The id and generation under the names the cursor-asset and session-init checks read. */
    public final String sessionId;
    public final long generationId;

    public SessionConfig(String id, long createdMs, int channel, String contentKind, String syncMode,
            String displayMode, String url, String token, long initialContentRevision) {
        this.id = id == null ? "" : id;
        this.createdMs = createdMs;
        this.channel = channel;
        this.contentKind = contentKind == null ? "" : contentKind;
        this.syncMode = syncMode == null ? "" : syncMode;
        this.displayMode = displayMode == null ? "" : displayMode;
        this.url = url == null ? "" : url;
        this.token = token == null ? "" : token;
        this.initialContentRevision = initialContentRevision;
        this.sessionId = this.id;
        this.generationId = createdMs;
    }

    /** A cursor mirror synced to the media clock, as opposed to a realtime laser pointer. */
    public boolean isMirrorSession() {
        return "MEDIA_SYNC".equals(syncMode) && "CURSOR".equals(displayMode);
    }

    /**
     * Whether this is one of the sessions supported: protocol 1, an image or document, a set id and
     * generation, and either a REALTIME LASER pointer or a MEDIA_SYNC CURSOR mirror.
     */
    public boolean isAnySession() {
        boolean laser = "REALTIME".equals(syncMode) && "LASER".equals(displayMode);
        return channel == 1 && id.length() > 0 && createdMs > 0L && initialContentRevision >= 0L
                && ("image".equals(contentKind) || "document".equals(contentKind))
                && (laser || isMirrorSession());
    }
}
