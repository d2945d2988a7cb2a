package app.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.cache.net.ExternalVideoWorker;
import app.cache.net.ReceiverRuntime;
import com.pelvilia.receiver.airplay.PlaybackInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AirPlayCommandQueueTest {
    private ExternalVideoWorker worker;
    private AirPlayCommandQueue queue;

    @Before
    public void setUp() {
        worker = new ExternalVideoWorker(new ReceiverRuntime());
        queue = new AirPlayCommandQueue(worker);
    }

    @After
    public void tearDown() {
        queue.close();
    }

    @Test
    public void playOnAStoppedRuntimeIsReportedAsFailed() throws InterruptedException {
        assertTrue(queue.offerRequest(1, 7L, 0.25, "http://media.test/movie/index.m3u8"));
        PlaybackInfo state = null;
        for (int i = 0; i < 200 && state == null; i++) {
            Thread.sleep(10);
            state = queue.copyState();
        }
        assertNotNull(state);
        assertEquals(7L, state.generation);
        assertEquals(4, state.state);
    }

    @Test
    public void commandsOutsideTheirBoundsAreRefused() {
        assertFalse(queue.offerRequest(2, 1L, 5.0, ""));
        assertFalse(queue.offerRequest(3, 2L, -1.0, ""));
        assertFalse(queue.offerRequest(1, 3L, 0.5, "ftp://media.test/movie.mp4"));
        // Photos come only from the receiver's own loopback photo path.
        assertFalse(queue.offerRequest(5, 4L, 0.0, "http://media.test:7000/airplay-photo/0123456789abcdef0123456789abcdef.jpg"));
        assertFalse(queue.offerRequest(9, 5L, 0.0, ""));
    }
}
