package fenribex;

import app.playback.PlaybackAdapter;
import app.task.SampleDataQueue;
import cast.extension.CastHandler;
import outbound.WebSocketSession;

/**
 * The image interaction stream to one sender: a WebSocket session to the endpoint and token the
 * sender gave at StartImageInteractionStream, whose codec and handler is the engine's CastHandler
 * around holder (the engine and this session request).
 */
public final class OutboundChannel extends WebSocketSession {
    /** The interaction subprotocol the receiver advertises for its WebSocket channels. */
    public static final String PROTOCOL = "cast-interaction.v1";

    public OutboundChannel(SampleDataQueue session, Object holder) {
        this(session, new CastHandler(10, holder));
    }

    private OutboundChannel(SampleDataQueue session, CastHandler handler) {
        super(new PlaybackAdapter(session.readNode, (String) session.writeNode, PROTOCOL, 26), handler, handler);
    }
}
