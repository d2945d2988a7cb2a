package app.runtime;

import app.cache.net.MediaSpan;
import app.cast.SessionControlChannel;
import app.task.RuntimeStateHolder;

/**
 * The runtime's handler of live audio state commands: recognises them and builds their acks with
 * RuntimeStateHolder's reply format. The owner is the runtime bridge that answers them.
 */
public final class LiveAudioCommands {
    public final Object owner;

    public LiveAudioCommands(Object owner) {
        this.owner = owner;
    }

    public boolean isLiveAudioCommand(String json) {
        return "live_audio_state_command".equals(SessionControlChannel.readStringField(json, "type"));
    }

    public static String buildReply(MediaSpan span, String requestId, long audioRevision, String status, String reason) {
        return RuntimeStateHolder.buildLiveAudioStateAck(span, requestId, audioRevision, status, reason);
    }
}
