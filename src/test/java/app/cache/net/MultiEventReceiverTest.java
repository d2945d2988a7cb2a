package app.cache.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cast.extension.PlayerHandle;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The broadcast receiver: a running receiver announces itself again when the screen comes on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultiEventReceiverTest {

    @Test
    public void screenOnRepublishesTheRunningReceiver() throws InterruptedException {
        ReceiverRuntime runtime = new ReceiverRuntime();
        runtime.start(RuntimeEnvironment.getApplication(), new SessionConfig());
        long settled = System.currentTimeMillis() + 300L;
        long deadline = System.currentTimeMillis() + 10000L;
        while ((runtime.startInFlight || System.currentTimeMillis() < settled) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        PlayerHandle service = runtime.currentService();
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L));
            synchronized (service) {
                assertEquals("screen-on", service.reason);
            }
        } finally {
            runtime.release();
        }
    }
}
