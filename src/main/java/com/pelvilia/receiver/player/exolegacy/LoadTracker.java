package com.pelvilia.receiver.player.exolegacy;

import capability.LoadProgress;

/** Load progress of the slot that is loading over HTTP(S); slot id 0 when none is tracked. */
public final class LoadTracker {
    public long slotId;
    public LoadProgress progress = LoadProgress.EMPTY;
}
