package com.pelvilia.receiver.player.exolegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.SeekSource;
import app.capability.SessionFlags;
import app.cast.CastReceiver;
import app.cast.ReceiverSettings;
import app.player.ui.PlayerView;
import com.jalrobex.labi.cast.receiver.host.ShadowSystemSurfaceView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LegacyExoPlayerTest {

    /** The phone's media server: a path is a short file, one under /missing answers 404. */
    private static final String MEDIA = serveMedia();

    private static String serveMedia() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                boolean found = !exchange.getRequestURI().getPath().startsWith("/missing");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? 1024 : -1);
                if (found) {
                    exchange.getResponseBody().write(new byte[1024]);
                }
                exchange.close();
            });
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A video on the legacy route as the session drives it: the load does not play, play reaches
     * PLAYING (5) with the position running on the clock, pause holds it (6), a seek moves it, a second load waits for play, stop ends in
     * STOPPED (8) after its grace.
     */
    @Test
    public void videoPlaysPausesSeeksAndStopsThroughThePlaybackSession() throws Exception {
        LegacyExoPlayer player = new LegacyExoPlayer(RuntimeEnvironment.getApplication());
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(player);
        assertEquals(3, session.adapterKind);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = MEDIA + "/clip.mp4";
        builder.type = MediaType.VIDEO;
        builder.mimeType = "video/mp4";
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        await(() -> player.isReady());
        assertEquals(false, player.isPlaying());

        session.play(SessionFlags.EMPTY, false);
        await(() -> session.getPlaybackState() == 5);
        long first = session.pollPosition().positionMs;
        ShadowLooper.idleMainLooper(300L, TimeUnit.MILLISECONDS);
        long later = session.pollPosition().positionMs;
        assertTrue(first + " -> " + later, later >= first + 200L);

        session.pause();
        await(() -> session.getPlaybackState() == 6 && !player.isPlaying());
        long paused = player.getCurrentPosition();
        ShadowLooper.idleMainLooper(200L, TimeUnit.MILLISECONDS);
        assertEquals(paused, player.getCurrentPosition());

        session.seek(30_000L, SeekSource.DLNA_SEEK);
        await(() -> player.getCurrentPosition() == 30_000L);

        // A second load while playing reuses the player: it buffers the new source and waits.
        session.play(SessionFlags.EMPTY, false);
        await(() -> session.getPlaybackState() == 5);
        builder.uri = MEDIA + "/next.mp4";
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        await(() -> session.getPlaybackState() == 6 && player.exoPlayer.getPlaybackState() == 3);
        assertEquals(false, player.exoPlayer.isPlaying());
        session.play(SessionFlags.EMPTY, false);
        await(() -> session.getPlaybackState() == 5 && player.exoPlayer.isPlaying());

        session.requestStop(SessionFlags.EMPTY);
        await(() -> session.getPlaybackState() == 8);
        player.release();
    }

    /** The speed menu's 1.5x on a playing video: the position runs faster and the legacy route stays. */
    @Test
    public void speedRunsThePositionFasterOnTheLegacyRoute() throws Exception {
        LegacyExoPlayer player = new LegacyExoPlayer(RuntimeEnvironment.getApplication());
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(player);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = MEDIA + "/clip.mp4";
        builder.type = MediaType.VIDEO;
        builder.mimeType = "video/mp4";
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        await(() -> session.getPlaybackState() == 5);
        session.setSpeed(1.5f);
        await(() -> player.appliedPlaybackSpeed == 1.5f);
        long first = player.exoPlayer.getCurrentPosition();
        ShadowLooper.idleMainLooper(400L, TimeUnit.MILLISECONDS);
        assertEquals(600L, player.exoPlayer.getCurrentPosition() - first);
        assertEquals(5, session.getPlaybackState());
        assertEquals(3, session.adapterKind);
        player.release();
    }

    /**
     * A video after a photo: the session waits for the player screen's surface (the photo hid it), which the
     * system gives the SurfaceView once it shows again, then the video plays on the legacy route and its first frame
     * on that surface ends the player screen's loading hint.
     */
    @Test
    @Config(shadows = {ShadowSystemSurfaceView.class, ShadowSystemSurfaceView.ShadowSystemGLSurfaceView.class})
    public void aVideoAfterAPhotoPlaysOnThePlayerScreensSurface() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackSession session = new PlaybackSession();
        CastReceiver receiver = playerScreen(screen, session);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = MEDIA + "/photo.png";
        builder.type = MediaType.IMAGE;
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        ShadowLooper.idleMainLooper(500L, TimeUnit.MILLISECONDS);
        builder.uri = MEDIA + "/clip.mp4";
        builder.type = MediaType.VIDEO;
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        await(() -> session.getPlaybackState() == 5);
        assertEquals(3, session.adapterKind);
        await(() -> session.firstFrameRendered && !receiver.videoView.loadingController.loadingVisible);
        receiver.release();
    }

    /**
     * While a video plays, the player screen's control bar shows its running time: from the start, and again once the
     * bar, hidden by itself, comes back for a seek with the remote's right key.
     */
    @Test
    @Config(shadows = {ShadowSystemSurfaceView.class, ShadowSystemSurfaceView.ShadowSystemGLSurfaceView.class})
    public void theControlBarFollowsThePlayingVideo() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackSession session = new PlaybackSession();
        CastReceiver receiver = playerScreen(screen, session);
        PlayerView view = receiver.videoView;
        playClip(session);
        await(() -> session.getPlaybackState() == 5 && view.areControlsShowing());
        // The player's thread sets the session's state before its reports reach the screen (the state, the first
        // frame, and the first playing that its state poll infers on its next 100 ms tick), each of which shows the
        // bar again for another 5 s: the hide is timed from the last of them.
        LegacyExoPlayer player = (LegacyExoPlayer) session.adapter;
        ShadowLooper.idleMainLooper(100L, TimeUnit.MILLISECONDS);
        await(() -> player.firstPlaying);
        settle(player);
        ShadowLooper.idleMainLooper(2500L, TimeUnit.MILLISECONDS);
        assertEquals("00:02", view.currentTimeView.getText().toString());

        ShadowLooper.idleMainLooper(6000L, TimeUnit.MILLISECONDS);
        assertFalse(view.areControlsShowing());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(view.areControlsShowing());
        // The seek reaches the player on its thread, which buffers anew before the time runs again.
        settle(player);
        await(() -> session.getPlaybackState() == 5 && player.exoPlayer.isPlaying());
        ShadowLooper.idleMainLooper(1000L, TimeUnit.MILLISECONDS);
        String shown = view.currentTimeView.getText().toString();
        ShadowLooper.idleMainLooper(2000L, TimeUnit.MILLISECONDS);
        assertNotEquals(shown, view.currentTimeView.getText().toString());
        receiver.release();
    }

    /**
     * The player screen rebuilt while a video plays (a new cast's intent builds a new view with a new surface): the
     * video's frame on the new surface reaches the session and the new screen's loading hint goes too.
     */
    @Test
    @Config(shadows = {ShadowSystemSurfaceView.class, ShadowSystemSurfaceView.ShadowSystemGLSurfaceView.class})
    public void aRebuiltPlayerScreenGetsTheVideosFrame() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackSession session = new PlaybackSession();
        CastReceiver receiver = playerScreen(screen, session);
        playClip(session);
        await(() -> session.getPlaybackState() == 5 && session.firstFrameRendered && !receiver.videoView.loadingController.loadingVisible);

        FrameLayout rebuilt = new FrameLayout(screen);
        screen.setContentView(rebuilt);
        receiver.attachToView(rebuilt);
        ShadowLooper.idleMainLooper(3000L, TimeUnit.MILLISECONDS);
        await(() -> session.firstFrameRendered && !receiver.videoView.loadingController.loadingVisible);
        receiver.release();
    }

    /**
     * The first video prepared without a surface, whose player screen's surface reaches the session before the
     * load reaches the player (an AirPlay URL while its player screen opens): the load keeps that surface, so the
     * video's first frame is reported.
     */
    @Test
    public void aSurfaceSetWhileTheFirstVideoIsPreparedReachesThePlayer() throws Exception {
        LegacyExoPlayer player = new LegacyExoPlayer(RuntimeEnvironment.getApplication());
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(player);
        Surface surface = ImageReader.newInstance(960, 540, PixelFormat.RGBA_8888, 2).getSurface();
        // The surface arrives while the session announces the new item (its video size reset).
        session.addListener((PlayerListener) Proxy.newProxyInstance(PlayerListener.class.getClassLoader(),
                new Class<?>[] {PlayerListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTarget") && session.surface == null) {
                        session.setSurface(surface, 960, 540, "surface-ready", false);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        playClip(session);
        await(() -> session.getPlaybackState() == 5 && session.firstFrameRendered);
        assertTrue(player.surface == surface);
        player.release();
    }

    /** A video whose URL answers 404 does not play: the player's source error ends the session in ERROR. */
    @Test
    public void aMissingVideoEndsInTheSourceError() throws Exception {
        LegacyExoPlayer player = new LegacyExoPlayer(RuntimeEnvironment.getApplication());
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(player);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = MEDIA + "/missing.mp4";
        builder.type = MediaType.VIDEO;
        builder.mimeType = "video/mp4";
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        await(() -> session.getPlaybackState() == 10);
        assertEquals(false, player.exoPlayer.isPlaying());
        player.release();
    }

    /**
     * A missing video cast again after one that failed, whose source error comes before the sender's Play: the
     * new load reports its own error (the last load's failure does not hide it), and the Play leaves it in ERROR.
     */
    @Test
    public void aSourceErrorBeforePlayEndsTheNextMissingVideoInError() throws Exception {
        LegacyExoPlayer player = new LegacyExoPlayer(RuntimeEnvironment.getApplication());
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(player);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = MEDIA + "/missing.mp4";
        builder.type = MediaType.VIDEO;
        for (int cast = 0; cast < 2; cast++) {
            session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
            await(() -> session.getPlaybackState() == 10);
        }
        session.play(SessionFlags.EMPTY, false);
        ShadowLooper.idleMainLooper(500L, TimeUnit.MILLISECONDS);
        assertEquals(10, session.getPlaybackState());
        player.release();
    }

    /** The player screen as PlaybackActivity builds it: a CastReceiver attached to the activity's content root. */
    private static CastReceiver playerScreen(Activity screen, PlaybackSession session) {
        FrameLayout root = new FrameLayout(screen);
        screen.setContentView(root);
        CastReceiver receiver = new CastReceiver(screen, new ReceiverSettings(), session);
        receiver.attachToView(root);
        return receiver;
    }

    /** A sender's load of the clip as a video, then its Play. */
    private static void playClip(PlaybackSession session) {
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = MEDIA + "/clip.mp4";
        builder.type = MediaType.VIDEO;
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
    }

    /** Runs what the player's thread holds, then what it handed to the main thread. */
    private static void settle(LegacyExoPlayer player) {
        shadowOf(player.playbackThread.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private interface Condition {
        boolean holds();
    }

    private static void await(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20L);
        }
        assertTrue(condition.holds());
    }
}
