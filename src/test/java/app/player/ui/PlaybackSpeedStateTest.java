package app.player.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaybackSpeedStateTest {

    @Test
    public void speedMenuOffersQuarterStepsAndSnapsToTheNearest() {
        assertEquals(0.75f, PlaybackSpeedState.speedSteps[0], 0f);
        assertEquals(2.0f, PlaybackSpeedState.speedSteps[PlaybackSpeedState.speedSteps.length - 1], 0f);
        assertEquals(1, PlaybackSpeedState.nearestSpeedIndex(1.0f));
        assertEquals(3, PlaybackSpeedState.nearestSpeedIndex(1.6f));
        // A tie keeps the lower step; out-of-range speeds land on the ends.
        assertEquals(0, PlaybackSpeedState.nearestSpeedIndex(0.875f));
        assertEquals(4, PlaybackSpeedState.nearestSpeedIndex(8.0f));
    }
}
