package app.cast;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The session-control invite a sender hands over, as the DLNA extension builds it. */
public class ReceiverEndpointTest {
    private static ReceiverEndpoint invite(String url, String protocol, long senderGeneration, long mediaRevision) {
        return new ReceiverEndpoint("req-1", "sender-1", "Living room", "http://10.0.0.2/v.mp4", "Title",
                "", "video", "exo", "session-1", url, protocol, "token-1", 1, false, "", false, false, 1,
                senderGeneration, mediaRevision, "video", 1000L, 8000L, 1);
    }

    @Test
    public void onlyABareTcpHostAndPortIsAnEndpoint() {
        assertFalse(invite("http://127.0.0.1:4050", "cast-session/1", 3L, 7L).hasValidEndpoint());
        assertFalse(invite("tcp://127.0.0.1:4050/control", "cast-session/1", 3L, 7L).hasValidEndpoint());
        assertFalse(invite("tcp://127.0.0.1", "cast-session/1", 3L, 7L).hasValidEndpoint());
        assertFalse(invite("tcp://user@127.0.0.1:4050", "cast-session/1", 3L, 7L).hasValidEndpoint());
    }

    @Test
    public void anInviteWithoutProtocolOrGenerationIsIncomplete() {
        assertFalse(invite("tcp://127.0.0.1:4050", "cast-session/2", 3L, 7L).isValid());
        assertFalse(invite("tcp://127.0.0.1:4050", "cast-session/1", 0L, 7L).isValid());
        assertFalse(invite("tcp://127.0.0.1:4050", "cast-session/1", 3L, 0L).isValid());
    }
}
