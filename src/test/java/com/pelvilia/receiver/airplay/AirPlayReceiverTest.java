package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.cache.net.ExternalVideoWorker;
import app.cache.net.ReceiverRuntime;
import app.cache.net.SessionConfig;
import app.capability.DecoderInfo;
import app.capability.PlaybackSession;
import app.cast.RequestState;
import app.mirror.AirPlayCommandQueue;
import app.playback.Resolution;
import session.BackgroundSession;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AirPlayReceiverTest {

    private static final Marker HOST = new Marker() {
        @Override
        public void control(long token) {
        }

        @Override
        public void frame(long token, boolean keyFrame) {
        }

        @Override
        public void size(long token, int w, int h, boolean submitted, boolean presented) {
        }
    };

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000L; !condition.getAsBoolean() && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    private static void assertRefused(String reason, int width, int height, byte[] key, String userAgent) {
        try {
            new AirPlayReceiver(RuntimeEnvironment.getApplication(), "TV", key, new byte[6], new byte[] {(byte) 192, (byte) 168, 1, 2},
                    HOST, null, "", width, height, userAgent);
            fail(reason + " accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(reason, expected.getMessage());
        }
    }

    @Test
    public void argumentsAreCheckedAndTheStartedReceiverPlaysASendersUrlOnTheStartedRuntime() throws Exception {
        assertRefused("maximum mirror dimensions", 1080, 1920, new byte[32], "");
        assertRefused("maximum mirror dimensions", 3840, 2160, new byte[32], "");
        assertRefused("invalid lease/identity", 1920, 1080, new byte[16], "");
        assertRefused("network identity", 1920, 1080, new byte[32], new String(new char[257]));

        Context context = RuntimeEnvironment.getApplication();
        ReceiverRuntime runtime = ReceiverRuntime.INSTANCE;
        // The home screen and the discovery service each start the runtime.
        for (int start = 0; start < 2; start++) {
            runtime.start(context, new SessionConfig());
            await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
        }
        // The phone serves its clips.
        HttpServer phone = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        phone.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        phone.start();
        String clips = "http://127.0.0.1:" + phone.getAddress().getPort();
        AirPlayCommandQueue queue = new AirPlayCommandQueue(new ExternalVideoWorker(runtime));
        AirPlayReceiver receiver = new AirPlayReceiver(context, "TV", new byte[32], new byte[6],
                new byte[] {(byte) 192, (byte) 168, 1, 2}, HOST, queue, "", 1280, 720, "");
        try {
            await(receiver::runtimeHealthy);
            assertTrue(receiver.status(), receiver.runtimeHealthy());

            // With the home screen shown, a sender's "play this URL" opens a projection that waits for the
            // player screen, then plays on the ExoPlayer route once the attached screen reports ready.
            runtime.releasePlaybackListener("main-activity", new BackgroundSession(context, "main-projection"));
            runtime.onAppForeground("main-activity");
            await(() -> runtime.stateStore.getStatus().admission.advertisable);
            ShadowNativeAirPlay.queueUrlPlayback(clips + "/clip.mp4");
            await(() -> runtime.projectionController.getCurrentRequest() != null
                    && "external-video".equals(runtime.projectionController.getCurrentRequest().pairingCode));
            assertEquals(RequestState.ACCEPTED_PREPARING_UI, runtime.projectionController.getCurrentState().state);
            runtime.setPlayerUiReady(true);
            PlaybackSession player = runtime.runtimeShell.playerSession;
            await(() -> player.getPlaybackState() == 5);
            assertEquals(5, player.getPlaybackState());
            assertEquals(clips + "/clip.mp4", player.getCurrentMedia().uri);
            assertEquals(3, player.getAdapterKind());
            await(() -> queue.copyState() != null);
            long first = queue.copyState().generation;
            assertTrue(first > 0);

            // A second URL replaces the first.
            ShadowNativeAirPlay.queueUrlPlayback(clips + "/clip2.mp4");
            await(() -> queue.copyState().generation > first && player.getPlaybackState() == 5);
            assertEquals(clips + "/clip2.mp4", player.getCurrentMedia().uri);
            assertFalse(receiver.isStopped());

            // A URL the player queue refuses ends the session, which closes the queue and the native receiver.
            ShadowNativeAirPlay.queueUrlPlayback("");
            receiver.networkThread.join(5000L);
            assertEquals("Failed: IllegalStateException: URL player queue unavailable", receiver.status());
            assertTrue(receiver.isStopped());
            assertFalse(receiver.runtimeHealthy());
            assertFalse(receiver.advertised());
        } finally {
            receiver.close();
            // The worker's last playback stops on the main thread, which ends its projection for later tests.
            queue.close();
            queue.holder.thread.join(5000L);
            shadowOf(Looper.getMainLooper()).idle();
            runtime.release();
            phone.stop(0);
        }

        // The mirror host negotiates the size from the AVC decoder: a 4K decoder, or none known,
        // still gives limits the receiver takes.
        for (DecoderInfo decoder : new DecoderInfo[] {new DecoderInfo("video/avc", true, true, "c2.avc", 4096, 2304, 60), null}) {
            Resolution negotiated = Resolution.fromMediaFormat(decoder);
            new AirPlayReceiver(context, "TV", new byte[32], new byte[6], new byte[] {(byte) 192, (byte) 168, 1, 2}, HOST,
                    null, "", negotiated.width, negotiated.height, "").close();
        }
    }
}
