/*
 * A Runnable that sets one boolean on a LegacyExoPlayer and logs the new value. Kind 0 targets
 * trustedSelfLowLatencySession, and every other kind targets liveSystemAudioEnabled. The flag
 * changes only when run executes, not at construction.
 */
package com.pelvilia.receiver.player.exolegacy;

public final class SessionFlagSetter implements Runnable {
    public final LegacyExoPlayer player;
    public final boolean enabled;
    public final int kind;

    public SessionFlagSetter(LegacyExoPlayer player, boolean enabled, int kind) {
        this.kind = kind;
        this.player = player;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LegacyExoPlayer owner = this.player;
                owner.trustedSelfLowLatencySession = enabled;
                owner.log("exo trustedSelfLowLatencySession=" + enabled);
                break;
            // Case 1 and default share this branch, so an unexpected kind such as 5 sets the audio
            // flag.
            case 1:
            default:
                owner = this.player;
                owner.liveSystemAudioEnabled = enabled;
                owner.log("exo liveSystemAudioEnabled=" + enabled);
                break;
        }
    }
}
