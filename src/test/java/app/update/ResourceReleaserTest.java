package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The updater's shutdown steps: each runs once, a failing step does not stop the others, and only a clean run is confirmed. */
public class ResourceReleaserTest {

    @Test
    public void failingStepLetsTheOthersRunOnceAndIsNotConfirmed() {
        int[] ran = {0};
        ResourceReleaser releaser = new ResourceReleaser(() -> {
            throw new IllegalStateException("dialog gone");
        }, () -> ran[0]++);
        releaser.run();
        releaser.run();
        assertEquals(1, ran[0]);
        assertFalse(releaser.isReleased());
        try {
            ResourceReleaser.releaseStrict(releaser);
            fail("an unclean release must not be confirmed");
        } catch (IllegalStateException expected) {
            assertEquals("old owner release not confirmed", expected.getMessage());
        }
    }

    @Test
    public void cleanRunIsConfirmedAndStrictReleaseRunsAnUnstartedReleaser() {
        int[] ran = {0};
        ResourceReleaser releaser = new ResourceReleaser(() -> ran[0]++);
        ResourceReleaser.releaseStrict(releaser);
        assertEquals(1, ran[0]);
        assertTrue(releaser.isReleased());
    }
}
