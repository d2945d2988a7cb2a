package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;
import app.cast.CastReceiver;
import app.cast.ReceiverSettings;
import app.task2.SystemPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The remote's keys on the player screen as the receiver attaches it, through the session's player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewKeysTest {

    private static void press(PlayerView view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void settle(SystemPlayer player) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(player.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void videoSeeksByRemoteKeysAndPauses() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "http://media.test/movie.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        PlaybackSession session = new PlaybackSession();
        ReceiverSettings settings = new ReceiverSettings();
        settings.retryCount = 5; // the system player
        CastReceiver receiver = new CastReceiver(app, settings, session);
        receiver.attachToView(new FrameLayout(app));
        PlayerView view = receiver.videoView;
        SystemPlayer player = (SystemPlayer) session.adapter;

        MediaSourceBuilder movie = new MediaSourceBuilder();
        movie.uri = uri;
        movie.type = MediaType.VIDEO;
        session.prepare(PlaybackRequest.fromSource(movie.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        settle(player);
        assertEquals(5, session.getPlaybackState());

        // Held right: each press steps 10 s and the release commits their sum once.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle(player);
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle(player);
        assertEquals(20_000, player.mediaPlayer.getCurrentPosition());
        // Back past the start is clamped to 0.
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        press(view, KeyEvent.KEYCODE_DPAD_LEFT);
        settle(player);
        assertEquals(0, player.mediaPlayer.getCurrentPosition());

        // Play/pause pauses and shows the prompt; OK on the prompt resumes.
        press(view, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        settle(player);
        assertEquals(6, session.getPlaybackState());
        assertEquals(View.VISIBLE, view.centerActionLayout.getVisibility());
        press(view, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(player);
        assertEquals(5, session.getPlaybackState());
        assertEquals(View.GONE, view.centerActionLayout.getVisibility());
    }

    /** INFO on the player screen opens the danmaku settings panel; its keys switch the receiver's danmaku; BACK closes it. */
    @Test
    public void infoOpensTheDanmakuPanelOverThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        CastReceiver receiver = new CastReceiver(app, new ReceiverSettings(), new PlaybackSession());
        receiver.attachToView(new FrameLayout(app));
        PlayerView view = receiver.videoView;
        boolean enabled = receiver.clock.getOptions().enabled;

        press(view, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, receiver.overlayView.tracksMenu.getVisibility());
        press(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(!enabled, receiver.clock.getOptions().enabled);
        press(view, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, receiver.overlayView.tracksMenu.getVisibility());
    }
}
