package app.cache.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The network monitor: on a connectivity change the running receiver takes the network's state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkMonitorTest {

    @Test
    public void aConnectivityChangeBringsTheReceiversAvailabilityToTheNetworksState() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ReceiverRuntime runtime = new ReceiverRuntime();
        runtime.start(app, new SessionConfig());
        long deadline = System.currentTimeMillis() + 10000L;
        while (runtime.startInFlight && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
        try {
            boolean up = NetworkMonitor.hasIpv4Address(app);
            synchronized (runtime) {
                runtime.available = !up;
            }
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L));
            assertEquals(up, runtime.available);
        } finally {
            runtime.release();
        }
    }
}
