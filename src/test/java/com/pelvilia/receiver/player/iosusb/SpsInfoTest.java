package com.pelvilia.receiver.player.iosusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The colour fields the USB mirror's decoder takes from the stream's H.264 SPS. */
public class SpsInfoTest {

    /** Baseline SPS whose VUI signals full range and BT.709 colour, stop bit then two zero bits. */
    private static byte[] sps(int lastByte) {
        return new byte[] {(byte) 0x67, (byte) 0x42, (byte) 0x00, (byte) 0x1E, (byte) 0xDA,
                (byte) 0x7A, (byte) 0x6E, (byte) 0x02, (byte) 0x02, (byte) 0x02, (byte) lastByte};
    }

    @Test
    public void vuiColourIsReadAndBadTrailingBitsAreRefused() {
        SpsInfo info = SpsInfo.parse(sps(0x04));
        assertEquals(1, info.fullRange);
        assertEquals(1, info.colourPrimaries);
        assertEquals(1, info.transferCharacteristics);
        assertEquals(1, info.matrixCoefficients);
        assertEquals(1, info.chromaFormatIdc);
        assertEquals(8, info.bitDepthLuma);

        // A set bit after the stop bit is not padding.
        assertSame(SpsInfo.DEFAULT, SpsInfo.parse(sps(0x05)));
    }
}
