package audio;

import util.BitReader;

/**
 * Reads the header of the (E-)AC-3 sync frame at the reader's position (ATSC A/52) without
 * moving the reader: frame size, sample count and sample rate.
 */
public final class RtpPayloadParser {
    public static final int[] SAMPLE_RATES = {48000, 44100, 32000};
    public static final int[] REDUCED_SAMPLE_RATES = {24000, 22050, 16000};
    public static final int[] BLOCKS_PER_FRAME = {1, 2, 3, 6};
    /** AC-3 bit rates in kbit/s, one per pair of frmsizecod values. */
    public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
    /** Frame sizes in 16-bit words at 44.1 kHz, for the even frmsizecod of each pair. */
    public static final int[] WORDS_44_1 = {69, 87, 104, 121, 139, 174, 208, 243, 278, 348, 417, 487, 557, 696, 835, 975, 1114, 1253, 1393};

    public static RtpPayloadItem parse(BitReader reader) {
        int start = reader.bitPosition;
        try {
            reader.skipBits(40);
            boolean eac3 = reader.readBits(5) > 10;
            reader.bitPosition = start + 16;
            if (eac3) {
                reader.skipBits(5);
                int frameSize = (reader.readBits(11) + 1) * 2;
                int fscod = reader.readBits(2);
                int sampleRate;
                int blocks;
                if (fscod == 3) {
                    sampleRate = REDUCED_SAMPLE_RATES[reader.readBits(2)];
                    blocks = 6;
                } else {
                    blocks = BLOCKS_PER_FRAME[reader.readBits(2)];
                    sampleRate = SAMPLE_RATES[fscod];
                }
                return new RtpPayloadItem(frameSize, 256 * blocks, sampleRate);
            }
            reader.skipBits(16);
            int fscod = reader.readBits(2);
            int frmsizecod = reader.readBits(6);
            if (fscod == 3 || frmsizecod / 2 >= BITRATES.length) {
                throw new IllegalArgumentException("invalid AC-3 header fscod=" + fscod + " frmsizecod=" + frmsizecod);
            }
            int bitrate = BITRATES[frmsizecod / 2];
            int words;
            if (fscod == 0) {
                words = bitrate * 2;
            } else if (fscod == 1) {
                words = WORDS_44_1[frmsizecod / 2] + (frmsizecod % 2);
            } else {
                words = bitrate * 3;
            }
            return new RtpPayloadItem(words * 2, 1536, SAMPLE_RATES[fscod]);
        } finally {
            reader.bitPosition = start;
        }
    }
}
