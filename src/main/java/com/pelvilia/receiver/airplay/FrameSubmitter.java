/*
 * Installs a frame as the decoder's current configuration, then keeps draining pending work until
 * the decoder closes or its input ends, so submitFrame blocks its caller for that whole time.
 */
package com.pelvilia.receiver.airplay;

public final class FrameSubmitter {

    public final CodecFrame frame;

    public final ReferenceVideoDecoder player;

    public FrameSubmitter(ReferenceVideoDecoder player, CodecFrame directCodecFrame) {
        this.player = player;
        this.frame = directCodecFrame;
    }

    public final void submitFrame() throws InterruptedException {
        ReferenceVideoDecoder player = this.player;
        player.currentConfiguration = this.frame;
        while (true) {
            if (player.closed || player.inputEnded.get()) {
                return;
            }
            player.drainPending();
            synchronized (player.lock) {
                if (!player.closed) {
                    if (!player.inputEnded.get()) {
                        // A timed 5 ms wait, so pending work is drained again even without a
                        // notify; the worker's notifyAll on shutdown ends it at once.
                        player.lock.wait(5L);
                    }
                }
            }
        }
    }
}
