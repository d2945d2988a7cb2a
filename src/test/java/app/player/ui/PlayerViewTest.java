package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import app.capability.SeekPhase;
import app.capability.SeekResult;
import app.capability.SeekSource;
import app.task.OverlayMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player screen's seek feedback, error message and enhanced-video fallback, through the view as the session calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewTest {

    private static SeekResult requested(long generation, long seekId, long targetMs) {
        // (target, duration, source, phase, request time, media generation, seek id, label), as
        // PlaybackSession.announceSeek builds it.
        return new SeekResult(targetMs, 60000L, SeekSource.LOCAL_UI, SeekPhase.SEEK_REQUESTED, 1L, generation, seekId, "");
    }

    @Test
    public void seekRequestsOfOneMediaGenerationOnlyMoveForward() {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        SeekFeedbackTracker tracker = view.loadingController.seekTracker;

        view.onSeekResult(requested(3L, 7L, 30000L));
        assertEquals(7L, tracker.latestRequestedId);
        assertEquals(7L, tracker.pendingSeekId);
        assertEquals(30000L, view.loadingController.targetMs);

        // An older request of the same media arrives late: ignored.
        view.onSeekResult(requested(3L, 6L, 10000L));
        assertEquals(7L, tracker.pendingSeekId);
        assertEquals(30000L, view.loadingController.targetMs);

        // New media starts a fresh sequence, so a low id counts again.
        view.onSeekResult(requested(4L, 1L, 5000L));
        assertEquals(4L, tracker.generation);
        assertEquals(1L, tracker.pendingSeekId);
    }

    @Test
    public void playbackErrorStaysOnScreenWithTheDefaultText() {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        view.handlePlaybackEvent(OverlayMessage.error("playback_failed", ""), false);
        assertEquals(View.VISIBLE, view.messageView.getVisibility());
        assertEquals("播放失败，请换一个视频再试", view.messageView.getText().toString());
        assertEquals(View.GONE, view.controlsPanel.getVisibility());
        assertTrue(view.deferControls);
    }

    @Test
    public void enhancedVideoFallbackIsAnnouncedOnce() {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        view.enhancedRendering = true;
        view.fallbackToPlainVideo("enhancedFrameStarvation");
        assertFalse(view.enhancedRendering);
        assertEquals("画质增强不兼容，已用普通模式播放", view.messageView.getText().toString());
        view.clearMessage();
        view.fallbackToPlainVideo("enhancedFrameStarvation");
        assertEquals("", view.messageView.getText().toString());
    }

    /** A player screen rebuilt after the photo failed (the next cast's intent rebuilds it) shows the error too. */
    @Test
    public void aRebuiltPlayerScreenShowsTheErrorItMissed() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        app.capability.PlaybackSession session = new app.capability.PlaybackSession();
        app.cast.CastReceiver receiver = new app.cast.CastReceiver(context, new app.cast.ReceiverSettings(), session);
        receiver.attachToView(new android.widget.FrameLayout(context));
        app.capability.MediaSourceBuilder photo = new app.capability.MediaSourceBuilder();
        photo.uri = "http://127.0.0.1:9/missing.png";
        photo.type = app.capability.MediaType.IMAGE;
        session.prepare(app.capability.PlaybackRequest.fromSource(photo.build()), 1.0F, false,
                app.capability.SessionFlags.EMPTY, app.capability.SessionFlags.EMPTY);
        session.play(app.capability.SessionFlags.EMPTY, false);
        for (int i = 0; i < 200 && session.getPlaybackState() != 10; i++) {
            Thread.sleep(25L);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(10, session.getPlaybackState());
        receiver.attachToView(new android.widget.FrameLayout(context));
        assertEquals(View.VISIBLE, receiver.videoView.messageView.getVisibility());
        assertEquals("图片加载失败，请检查连接后重试", receiver.videoView.messageView.getText().toString());
    }

    /** A photo that fails to load (phase 17, the blocking error): the player screen stays open with its error until the user leaves. */
    @Test
    public void aBlockingErrorKeepsThePlayerScreenOpen() {
        app.capability.MediaSourceBuilder photo = new app.capability.MediaSourceBuilder();
        photo.uri = "http://127.0.0.1/missing.png";
        photo.type = app.capability.MediaType.IMAGE;
        app.cache.net.PlaybackFactTracker tracker = new app.cache.net.PlaybackFactTracker();
        tracker.onBlockingFailure(tracker.beginSession(photo.build()).generation, "MEDIA_SOURCE_UNAVAILABLE");
        assertEquals(17, tracker.state.phase);
        com.jalrobex.labi.cast.receiver.PlaybackActivity activity = activeScreenHearing(tracker.state);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.playbackHost.loadingView.getVisibility());
    }

    /** A sender's stop (phase 13, the stop grace): the player screen waits out the grace before it goes home. */
    @Test
    public void aStopInItsGraceKeepsThePlayerScreenUntilItsDeadline() {
        app.capability.MediaSourceBuilder video = new app.capability.MediaSourceBuilder();
        video.uri = "http://127.0.0.1/v.mp4";
        video.type = app.capability.MediaType.VIDEO;
        app.cache.net.PlaybackFactTracker tracker = new app.cache.net.PlaybackFactTracker();
        tracker.onStopRequested(tracker.beginSession(video.build()).generation,
                new app.cache.net.StopDecision(1, 5000L, false, false, false, "SENDER_STOP"));
        assertEquals(13, tracker.state.phase);
        com.jalrobex.labi.cast.receiver.PlaybackActivity activity = activeScreenHearing(tracker.state);
        assertFalse(activity.isFinishing());
        assertTrue(activity.closeAtMs > System.currentTimeMillis());
    }

    /** A mirror the sender is preparing, 2.5 s on: the player screen's loading cover names that step. */
    @Test
    public void theLoadingCoverNamesTheMirrorsStep() {
        app.cache.net.ReceiverRuntime runtime = new app.cache.net.ReceiverRuntime();
        // The request as the projection holds it (a runtime that is not started takes no invite task).
        runtime.projectionController.setActiveSession(null);
        runtime.projectionController.startExternalMirror(new app.cast.ReceiverEndpoint("mirror-1", "external:usb", "usb", "video",
                "usb", "external", "external-mirror", 8000L), app.cast.ReceiverReadiness.readyForeground());
        runtime.projectionController.startedAt -= 3000L;
        org.robolectric.android.controller.ActivityController<com.jalrobex.labi.cast.receiver.PlaybackActivity> screen =
                org.robolectric.Robolectric.buildActivity(com.jalrobex.labi.cast.receiver.PlaybackActivity.class).setup();
        try {
            // The player screen's loading cover, shown while its receiver holds the mirror's request.
            screen.get().playbackSession = runtime;
            LoadingOverlayView loading = screen.get().playbackHost.loadingView;
            loading.retryRunnable.run();
            assertEquals(screen.get().getText(com.jalrobex.labi.cast.receiver.R.string.loading_hint_category_1), loading.overrideText);
        } finally {
            screen.pause().stop().destroy();
            com.jalrobex.labi.cast.receiver.AppProcess.reset();
        }
    }

    /** A resumed player screen whose content is showing, once it has heard the receiver's state. */
    private static com.jalrobex.labi.cast.receiver.PlaybackActivity activeScreenHearing(app.cache.net.ReceiverState state) {
        com.jalrobex.labi.cast.receiver.PlaybackActivity activity =
                org.robolectric.Robolectric.buildActivity(com.jalrobex.labi.cast.receiver.PlaybackActivity.class).get();
        activity.playbackHost = new app.view.AttachableView(activity);
        activity.resumed = true;
        activity.contentActive = true;
        new app.update.PlaybackEventListener(activity).onEvent(new app.cache.net.PlaybackEvent(new app.cast.IdSequence(1, 1),
                null, null, false, false, false, true, false, true, state, null, null));
        return activity;
    }
}
