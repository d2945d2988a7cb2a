/*
 * Carries one frame or configuration between the decoder threads: presentation time, target
 * surface, size, a byte prefix, a payload and an extra info object. The full constructor clones
 * both arrays, and the no-arg form gives an 8-byte prefix that readBigEndian reuses as scratch.
 */
package com.pelvilia.receiver.airplay;

import android.view.Surface;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import app.ebml.VarintReader;

import java.io.IOException;
import java.util.ArrayDeque;

public final class CodecFrame {

    public final Object payload;

    public final byte[] prefix;

    public final Object surface;

    public int width;

    public int height;

    public long ptsUs;

    public Object cryptoInfo;

    public CodecFrame() {
        this.prefix = new byte[8];
        this.surface = new ArrayDeque();
        this.payload = new VarintReader();
    }

    public CodecFrame(long ptsUs, Surface displaySurface, int width, int height, byte[] prefix, byte[] payload, ColorInfo cryptoInfo) {
        this.ptsUs = ptsUs;
        this.surface = displaySurface;
        this.width = width;
        this.height = height;
        this.prefix = prefix.clone();
        this.payload = payload.clone();
        this.cryptoInfo = cryptoInfo;
    }

    /**
     * Hands the prefix array to S, then reads its first length bytes most-significant first, so
     * length must not exceed that array (8 from the no-arg constructor).
     */
    public long readBigEndian(ExtractorInput extractorInput, int length) throws IOException {
        byte[] scratch = this.prefix;
        extractorInput.S(scratch, 0, length);
        long value = 0;
        for (int index = 0; index < length; index++) {
            // The & 255 keeps a negative byte from sign-extending over the higher bits; bytes 0x01
            // 0x02 give (1 << 8) | 2 = 258.
            value = (value << 8) | ((long) (scratch[index] & 255));
        }
        return value;
    }
}
