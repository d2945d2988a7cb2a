package com.pelvilia.receiver.airplay;

import java.nio.ByteBuffer;

/**
 * One block of decoded 16-bit stereo PCM: its pts, the samples and the frame count.
 */
public final class DecodedBlock {
    public final long ptsUs;
    public final ByteBuffer pcm;
    public final int frames;

    public DecodedBlock(long ptsUs, ByteBuffer pcm, int frames) {
        this.ptsUs = ptsUs;
        this.pcm = pcm;
        this.frames = frames;
    }
}
