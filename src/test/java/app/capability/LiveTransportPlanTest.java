package app.capability;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LiveTransportPlanTest {

    @Test
    public void topologyRulesAreEnforced() {
        // Split A/V needs two distinct RTSP URLs; video-only carries no audio URL.
        assertThrows(IllegalArgumentException.class, () -> new LiveTransportPlan(1, 4, "live-1", 3L, 1L,
                "rtsp://media.test/av", "rtsp://media.test/av", 2, 300, 100));
        assertThrows(IllegalArgumentException.class, () -> new LiveTransportPlan(1, 1, "live-1", 3L, 1L,
                "rtsp://media.test/video", "rtsp://media.test/audio", 2, 300, 100));
        assertThrows(IllegalArgumentException.class, () -> new LiveTransportPlan(1, 1, "live-1", 3L, 1L,
                "rtsp://media.test/video", null, 2, 300, 400));
        assertNull(new LiveTransportPlan(1, 1, "live-1", 3L, 1L, "rtsp://media.test/video", " ", 2, 300, 0).audioUrl);
    }
}
