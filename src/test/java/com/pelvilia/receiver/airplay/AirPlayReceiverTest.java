package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import app.cache.net.ExternalVideoWorker;
import app.cache.net.ReceiverRuntime;
import app.capability.DecoderInfo;
import app.mirror.AirPlayCommandQueue;
import app.playback.Resolution;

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
    public void argumentsAreCheckedAndTheStartedReceiverHandsASendersUrlToItsPlayerQueue() throws Exception {
        assertRefused("maximum mirror dimensions", 1080, 1920, new byte[32], "");
        assertRefused("maximum mirror dimensions", 3840, 2160, new byte[32], "");
        assertRefused("invalid lease/identity", 1920, 1080, new byte[16], "");
        assertRefused("network identity", 1920, 1080, new byte[32], new String(new char[257]));

        Context context = RuntimeEnvironment.getApplication();
        AirPlayCommandQueue queue = new AirPlayCommandQueue(new ExternalVideoWorker(new ReceiverRuntime()));
        AirPlayReceiver receiver = new AirPlayReceiver(context, "TV", new byte[32], new byte[6],
                new byte[] {(byte) 192, (byte) 168, 1, 2}, HOST, queue, "", 1280, 720, "");
        for (int i = 0; i < 500 && !receiver.runtimeHealthy(); i++) Thread.sleep(10);
        assertTrue(receiver.status(), receiver.runtimeHealthy());

        // A sender's "play this URL" reaches the external video worker, which reports it (as failed:
        // this runtime was never started).
        ShadowNativeAirPlay.queueUrlPlayback("http://media.test/clip.mp4");
        PlaybackInfo state = null;
        for (int i = 0; i < 500 && state == null; i++) {
            Thread.sleep(10);
            state = queue.copyState();
        }
        assertNotNull(state);
        assertTrue(state.generation > 0);
        assertEquals(4, state.state);
        assertFalse(receiver.isStopped());

        // A URL the player queue refuses ends the session, which closes the queue and the native receiver.
        ShadowNativeAirPlay.queueUrlPlayback("");
        receiver.networkThread.join(5000L);
        assertEquals("Failed: IllegalStateException: URL player queue unavailable", receiver.status());
        assertTrue(receiver.isStopped());
        assertFalse(receiver.runtimeHealthy());
        assertFalse(receiver.advertised());

        // The mirror host negotiates the size from the AVC decoder: a 4K decoder, or none known,
        // still gives limits the receiver takes.
        for (DecoderInfo decoder : new DecoderInfo[] {new DecoderInfo("video/avc", true, true, "c2.avc", 4096, 2304, 60), null}) {
            Resolution negotiated = Resolution.fromMediaFormat(decoder);
            new AirPlayReceiver(context, "TV", new byte[32], new byte[6], new byte[] {(byte) 192, (byte) 168, 1, 2}, HOST,
                    null, "", negotiated.width, negotiated.height, "").close();
        }
    }
}
