package app.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EligibilityCheckerTest {

    private static MediaSource2 video(String uri, long durationMs) {
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = uri;
        builder.type = MediaType.VIDEO;
        builder.durationMs = durationMs;
        return builder.build();
    }

    @Test
    public void onlineVodBelow1080pIsEligible() {
        MediaSource2 media = video("https://media.test/film.mp4", 600_000L);
        QualityEnhancementState state = EligibilityChecker.evaluateEligibility(true, media,
                new VideoFormat(1280, 720, 1.0F, 0, 1), PlaybackDecision.decide(600_000L, media), 3);
        assertTrue(state.eligible);
        assertEquals("eligible-online-vod-below-1080p", state.reason);
    }

    @Test
    public void firstFailingCheckNamesTheReason() {
        MediaSource2 media = video("https://media.test/film.mp4", 600_000L);
        PlaybackDecision vod = PlaybackDecision.decide(600_000L, media);
        // A quarter turn swaps the sides: 1080x1920 portrait shows as 1920 wide.
        assertEquals("video-size-1080p-or-higher", EligibilityChecker.evaluateEligibility(true, media,
                new VideoFormat(1080, 1920, 1.0F, 90, 1), vod, 3).reason);
        assertEquals("unsupported-route", EligibilityChecker.evaluateEligibility(true, media,
                new VideoFormat(1280, 720, 1.0F, 0, 1), vod, 2).reason);
        assertEquals(QualityEnhancementState.DISABLED, EligibilityChecker.evaluateEligibility(false, media, null, vod, 3));
    }
}
