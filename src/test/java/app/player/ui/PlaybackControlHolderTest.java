package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The remote keys as PlayerView resolves them through its control state holder. */
public class PlaybackControlHolderTest {

    @Test
    public void remoteKeysSeekTenSecondsAndTheMenuAppliesTheChosenSpeed() {
        PlaybackControlHolder holder = new PlaybackControlHolder(35, 0);
        PlaybackSpeedState state = (PlaybackSpeedState) holder.buffer;

        // Menu closed: left/right step 10 s, clamped at 0 and at a known duration; OK toggles play.
        PlaybackParams back = holder.resolveAction(4000L, 60000L, 3);
        assertEquals(3, back.type);
        assertEquals(0L, back.duration);
        assertEquals(60000L, holder.resolveAction(55000L, 60000L, 4).duration);
        assertEquals(70000L, holder.resolveAction(60000L, 0L, 4).duration);
        assertEquals(2, holder.resolveAction(1000L, 60000L, 1).type);

        // MENU opens the speed row; down, right, OK picks the next step (1.25x) and closes it.
        holder.resolveAction(0L, 60000L, 6);
        assertTrue(state.active);
        holder.resolveAction(0L, 60000L, 5);
        holder.resolveAction(0L, 60000L, 4);
        PlaybackParams chosen = holder.resolveAction(0L, 60000L, 1);
        assertEquals(4, chosen.type);
        assertEquals(1.25f, chosen.speed, 0f);
        assertFalse(state.active);
        assertEquals(1.25f, state.speed, 0f);
    }
}
