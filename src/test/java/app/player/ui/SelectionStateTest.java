package app.player.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectionStateTest {

    @Test
    public void photoActionBarSelectionWrapsAndSkipsDisabledGroupButtons() {
        // Mode 2 is the group bar: two slots, "previous group" and "next group".
        SelectionState groups = new SelectionState(2, 0, false, true, false, false, false);
        groups.moveSelection(1);
        assertEquals(1, groups.index);
        // Slot 0 is not selectable, so stepping on wraps back to slot 1.
        groups.moveSelection(1);
        assertEquals(1, groups.index);
        assertEquals(1, groups.iconFor(0));
        assertEquals(8, groups.iconFor(1));
    }

    @Test
    public void photoActionBarCountsTheExtraSlot() {
        SelectionState full = new SelectionState(1, 3, false, false, false, true, false);
        assertEquals(5, full.itemCount());
        full.moveSelection(1);
        assertEquals(4, full.index);
        full.moveSelection(1);
        assertEquals(0, full.index);
        SelectionState compact = new SelectionState(1, 0, false, false, false, false, true);
        assertEquals(3, compact.itemCount());
        compact.moveSelection(-1);
        assertEquals(2, compact.index);
    }
}
