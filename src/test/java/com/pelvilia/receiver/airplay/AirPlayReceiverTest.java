package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import app.capability.DecoderInfo;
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
    public void argumentsAreCheckedTheNegotiatedSizeFitsAndWithoutTheNativeLibraryTheSessionStopsAsFailed() throws Exception {
        assertRefused("maximum mirror dimensions", 1080, 1920, new byte[32], "");
        assertRefused("maximum mirror dimensions", 3840, 2160, new byte[32], "");
        assertRefused("invalid lease/identity", 1920, 1080, new byte[16], "");
        assertRefused("network identity", 1920, 1080, new byte[32], new String(new char[257]));

        Context context = RuntimeEnvironment.getApplication();
        AirPlayReceiver receiver = new AirPlayReceiver(context, "TV", new byte[32], new byte[6],
                new byte[] {(byte) 192, (byte) 168, 1, 2}, HOST, null, "", 1280, 720, "");
        receiver.networkThread.join(5000L);
        assertTrue(receiver.isStopped());
        assertTrue(receiver.status(), receiver.status().startsWith("Failed: UnsatisfiedLinkError"));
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
