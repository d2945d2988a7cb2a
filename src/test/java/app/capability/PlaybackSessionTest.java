package app.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import app.task2.SystemPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackSessionTest {

    @Test
    public void audioPlaysSeeksAndStopsThroughTheSystemPlayer() throws InterruptedException {
        PlaybackSession session = new PlaybackSession();
        SystemPlayer player = new SystemPlayer(RuntimeEnvironment.getApplication());
        long generation = playAudio(session, player);
        assertTrue(generation > 0);
        assertEquals(5, session.getPlaybackState());
        assertEquals(120_000L, session.getDuration());

        session.seek(30_000L, SeekSource.LOCAL_UI);
        settle(player);
        assertEquals(30_000, player.mediaPlayer.getCurrentPosition());

        session.requestStop(SessionFlags.EMPTY);
        settle(player);
        assertEquals(7, session.getPlaybackState());
        assertEquals(1, player.playbackState);
        // The stop settles once its 500 ms grace has passed.
        for (int i = 0; i < 200 && session.getPlaybackState() != 8; i++) {
            Thread.sleep(10);
        }
        assertEquals(8, session.getPlaybackState());
    }

    /** A play while the stop's grace runs finds the player stopped: the stop still ends in STOPPED. */
    @Test
    public void aPlayDuringTheStopGraceLeavesTheStopToEnd() throws InterruptedException {
        PlaybackSession session = new PlaybackSession();
        SystemPlayer player = new SystemPlayer(RuntimeEnvironment.getApplication());
        playAudio(session, player);
        session.requestStop(SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        for (int i = 0; i < 20 && session.getPlaybackState() != 8; i++) {
            settle(player);
        }
        assertEquals(8, session.getPlaybackState());
    }

    /** A two-minute song cast to the session on the system player and played; returns the prepare's generation. */
    private static long playAudio(PlaybackSession session, SystemPlayer player) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "http://media.test/music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(120_000, 0));
        session.setAdapter(player);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = uri;
        builder.type = MediaType.AUDIO;
        long generation = session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        settle(player);
        return generation;
    }

    /** Lets the player's owner thread and the main thread run what the session posted. */
    private static void settle(SystemPlayer player) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(player.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
