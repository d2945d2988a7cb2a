package app.cache.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackSnapshot2;
import app.cast.OperationKey;
import app.cast.ReceiverEndpoint;

import org.junit.Test;

/** The receiver's session facts: the phases a player's events lead to, and media operations a new projection replaces. */
public class PlaybackFactTrackerTest {

    private static MediaSource2 video() {
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "http://127.0.0.1/v.mp4";
        builder.type = MediaType.VIDEO;
        return builder.build();
    }

    @Test
    public void aCompletedSessionCarriesItsTerminalReason() {
        PlaybackFactTracker tracker = new PlaybackFactTracker();
        ReceiverState started = tracker.beginSession(video());
        tracker.onPlaybackFact(started.generation, 5L, 2, 3);
        ReceiverState ended = tracker.onPlaybackFact(started.generation, 5L, 9, 3);
        assertEquals(15, ended.phase);
        assertEquals("COMPLETED", ended.title);
    }

    @Test
    public void aReplacedProjectionEndsOnlyItsOwnMediaOperation() {
        PlaybackFactTracker tracker = new PlaybackFactTracker();
        OperationKey key = new OperationKey("op-1", "session-1", 3L, 7L);
        tracker.beginOutcome(key, "sender-1", "video", video(), null);
        assertFalse(tracker.matchesCurrentSession(3L, 8L, "session-1"));
        assertFalse(tracker.matchesCurrentSession(3L, 7L, "session-2"));
        assertTrue(tracker.matchesCurrentSession(3L, 7L, "session-1"));
        assertEquals("replaced", tracker.findOutcome(key, 0L).reasonCode);
    }

    @Test
    public void theScreensDiagnosticsOfTheCurrentMediaAreTakenAsIts() {
        PlaybackFactTracker tracker = new PlaybackFactTracker();
        ReceiverState started = tracker.beginSession(video());
        // As the player screen reports them: the loading reason second, the source URL twelfth.
        tracker.acceptUiDiagnostics(started.generation, new PlaybackSnapshot2(false, "", true, 0L, 0L, true, 1920, 1080,
                0L, 0L, 0L, "http://127.0.0.1/v.mp4", "video/mp4"));
        assertEquals("", tracker.rejectReason);
    }

    @Test
    public void theSendersPlaybackStateNamesThePlayersState() {
        ReceiverEndpoint invite = new ReceiverEndpoint("req-1", "sender-1", "Living room", "", "Title", "", "video", "exo",
                "session-1", "tcp://127.0.0.1:9", "cast-session/1", "token-1", 1, false, "", false, false, 1,
                3L, 7L, "video", 1000L, 8000L, 1);
        PlaybackFactTracker tracker = new PlaybackFactTracker();
        ReceiverState started = tracker.beginSession(video());
        // The player's states PREPARING 2, BUFFERING 4, PLAYING 5 and PAUSED 6, as session_state and heartbeats carry them.
        String[] expected = {"preparing", "buffering", "playing", "paused"};
        int[] playerStates = {2, 4, 5, 6};
        for (int i = 0; i < playerStates.length; i++) {
            ReceiverState state = tracker.onPlaybackFact(started.generation, 5L, playerStates[i], 3);
            assertEquals(expected[i], CastStateMapper.buildStatus(invite, state).connectionState);
        }
    }
}
