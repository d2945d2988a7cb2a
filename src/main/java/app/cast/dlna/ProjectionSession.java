/*
 * Holds the identity of one media projection request and derives a session key from its business
 * session and operation ids at construction. toJson turns these fields into a JSON object for an
 * operation result. sameAs decides whether two requests describe the same projection.
 */
package app.cast.dlna;

import app.runtime.control.RequestContext;

import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;

import app.cast.OperationKey;
import app.cast.OperationResult;

import app.capability.MediaSource2;

import org.json.JSONObject;

public final class ProjectionSession {
    public final RequestContext session;
    public final String presentationId;
    public final long presentationRevision;
    public final OperationKey receiverInfo;
    public final String ownerId;
    public final String mediaKind;
    public final MediaSource2 uriSource;
    public final boolean flag;
    public volatile long lastUpdate;
    public final String sessionKey;
    public String state = "";
    public String status = "";

    public ProjectionSession(RequestContext session, String presentationId, long presentationRevision, OperationKey receiverInfo, String ownerId, String mediaKind, MediaSource2 uriSource, boolean flag) {
        this.session = session;
        this.presentationId = presentationId;
        this.presentationRevision = presentationRevision;
        this.receiverInfo = receiverInfo;
        this.ownerId = ownerId;
        this.mediaKind = mediaKind;
        this.uriSource = uriSource;
        this.flag = flag;
        String operationId = session.operationId;
        // The key combines businessSessionId and operationId, so it is fixed once the session is
        // built.
        this.sessionKey = AndroidRuntimeMediaAdapter.operationKey(session.businessSessionId, operationId);
    }

    public final JSONObject toJson(OperationResult result) {
        JSONObject json = new JSONObject();
        RequestContext session = this.session;
        AndroidRuntimeMediaAdapter.putJsonField(json, "businessSessionId", session.businessSessionId);
        AndroidRuntimeMediaAdapter.putJsonField(json, "presentationId", this.presentationId);
        AndroidRuntimeMediaAdapter.putJsonField(json, "presentationRevision", this.presentationRevision);
        AndroidRuntimeMediaAdapter.putJsonField(json, "operationId", session.operationId);
        AndroidRuntimeMediaAdapter.putJsonField(json, "receiverGeneration", session.receiverGeneration);
        // The playback receiver generation comes from the result's timestamp, not from this
        // session.
        AndroidRuntimeMediaAdapter.putJsonField(json, "playbackReceiverGeneration", result.timestamp);
        AndroidRuntimeMediaAdapter.putJsonField(json, "mediaKind", this.mediaKind);
        AndroidRuntimeMediaAdapter.putJsonField(json, "uri", this.uriSource.uri);
        return json;
    }

    public final boolean sameAs(ProjectionSession other) {
        RequestContext session = this.session;
        RequestContext otherSession = other.session;
        // Operation and business session ids, state, status and lastUpdate are not compared, so
        // two requests that differ only in these count as the same. Both sessions' session and
        // uriSource, and this session's string fields and uri, must be non-null.
        return session.receiverGeneration == otherSession.receiverGeneration && this.presentationId.equals(other.presentationId) && this.presentationRevision == other.presentationRevision && this.ownerId.equals(other.ownerId) && this.mediaKind.equals(other.mediaKind) && this.uriSource.uri.equals(other.uriSource.uri) && this.flag == other.flag;
    }
}
