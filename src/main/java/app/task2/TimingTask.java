package app.task2;

import app.capability.StaleCheck;

/**
 * The UI's confirmation that the first frame of a load is visible. It lifts the first-frame audio
 * gate, unless the player was reset or re-armed since (epoch), the check is stale or the
 * confirmation is for another generation.
 */
public final class TimingTask implements Runnable {
    public final SystemPlayer player;
    public final StaleCheck check;
    public final long epoch;
    public final long generation;
    public final int kind;

    public TimingTask(SystemPlayer player, StaleCheck check, long epoch, long generation, int kind) {
        this.player = player;
        this.check = check;
        this.epoch = epoch;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SystemPlayer p = player;
        if (epoch != p.epochCounter.get() || check != null && !check.isCurrent() || generation != p.progressTime) {
            return;
        }
        if (p.audioGate.active) {
            p.audioGate.active = false;
            p.applyVolume();
            p.reportInfo("system first-frame-audio-gate released generation=" + generation);
        }
    }
}
