/*
 * Extracts colour-description and bit-depth fields from an H.264 sequence parameter set, using
 * AacConfig as a bit reader with Exp-Golomb helpers. parse screens the raw bytes and maps any
 * IllegalArgumentException to DEFAULT. parseSps walks the SPS syntax in order, reading and
 * discarding every field it does not keep, because each later field's position depends on all
 * earlier ones. It then requires a set stop bit and zero alignment bits, so a walk that lost its
 * place is rejected instead of returning shifted values. An unsupported profile, an out-of-range
 * count or a bad tail all end in DEFAULT.
 */
package com.pelvilia.receiver.player.iosusb;

import com.pelvilia.receiver.airplay.AacConfig;

public final class SpsInfo {
    /**
     * All fields are 0, including both bit depths, which a successful parse never yields since
     * each is at least 8.
     */
    public static final SpsInfo DEFAULT = new SpsInfo(0, 0, 0, 0, 0, 0, 0);

    /**
     * fullRange is 0 when no video signal type is present, 1 for full range and 2 for limited
     * range. The three colour fields stay 0 unless a colour description is present.
     */
    public final int fullRange, colourPrimaries, transferCharacteristics, matrixCoefficients;
    public final int chromaFormatIdc, bitDepthLuma, bitDepthChroma;

    public SpsInfo(int fullRange, int colourPrimaries, int transferCharacteristics, int matrixCoefficients,
                   int chromaFormatIdc, int bitDepthLuma, int bitDepthChroma) {
        this.fullRange = fullRange;
        this.colourPrimaries = colourPrimaries;
        this.transferCharacteristics = transferCharacteristics;
        this.matrixCoefficients = matrixCoefficients;
        this.chromaFormatIdc = chromaFormatIdc;
        this.bitDepthLuma = bitDepthLuma;
        this.bitDepthChroma = bitDepthChroma;
    }

    public static SpsInfo parse(byte[] sps) {
        // Accepts 5 to 4096 bytes whose first byte, masked with 0x9f to keep the forbidden bit and
        // the five type bits, equals 7, the SPS NAL unit type; nal_ref_idc is ignored. Example:
        // 0x67 & 0x9f = 0x07 passes, while 0x68 gives 0x08 and is rejected.
        if (sps == null || sps.length < 5 || sps.length > 4096 || (sps[0] & 0x9f) != 7) return DEFAULT;
        try {
            return parseSps(new AacConfig(sps));
        } catch (IllegalArgumentException ignored) {
            return DEFAULT;
        }
    }

    public static SpsInfo parseSps(AacConfig reader) {
        final int profile = reader.readBits(8);
        // Skips the constraint flags and level_idc.
        reader.readBits(16);
        final int spsId = reader.readUnsignedGolomb();
        int chromaFormatIdc = 1;
        int bitDepthLuma = 8;
        int bitDepthChroma = 8;
        // High-family profiles carry a chroma format and bit depths. Baseline 66, Main 77 and
        // Extended 88 keep 4:2:0 at 8 bits, and any other profile gives DEFAULT.
        switch (profile) {
            case 100: case 110: case 122: case 244: case 44: case 83: case 86:
            case 118: case 128: case 134: case 135: case 138: case 139: case 144:
                chromaFormatIdc = reader.readUnsignedGolomb();
                if (chromaFormatIdc > 3) return DEFAULT;
                // separate_colour_plane_flag, present only for 4:4:4.
                if (chromaFormatIdc == 3) reader.readBits(1);
                bitDepthLuma = reader.readUnsignedGolomb() + 8;
                bitDepthChroma = reader.readUnsignedGolomb() + 8;
                // Each depth is the coded value plus 8, so a coded 2 gives 10; any depth above 14
                // is rejected.
                if (bitDepthLuma > 14 || bitDepthChroma > 14) return DEFAULT;
                // qpprime_y_zero_transform_bypass_flag.
                reader.readBits(1);
                if (reader.readBits(1) != 0) {
                    // There are 12 scaling lists for 4:4:4 and 8 otherwise. The first 6 are 4x4
                    // lists of 16 entries, the rest 8x8 lists of 64.
                    int count = chromaFormatIdc == 3 ? 12 : 8;
                    for (int index = 0; index < count; index++) {
                        if (reader.readBits(1) == 0) continue;
                        int size = index < 6 ? 16 : 64;
                        int last = 8, next = 8;
                        for (int item = 0; item < size && next != 0; item++) {
                            // Each delta is added modulo 256 to the last scale, and a result of 0
                            // ends the list early. Example: with last at 8, a delta of -8 gives 0
                            // and stops the list.
                            next = (last + reader.readSignedGolomb()) & 0xff;
                            if (next != 0) last = next;
                        }
                    }
                }
                break;
            case 66: case 77: case 88:
                break;
            default:
                return DEFAULT;
        }
        // log2_max_frame_num_minus4, skipped.
        reader.readUnsignedGolomb();
        final int orderType = reader.readUnsignedGolomb();
        // pic_order_cnt_type 0 carries one more field; type 1 carries a flag, two offsets and a
        // counted offset list capped at 256; type 2 carries nothing; higher types give DEFAULT.
        switch (orderType) {
            case 0 -> reader.readUnsignedGolomb();
            case 1 -> {
                reader.readBits(1);
                reader.readSignedGolomb();
                reader.readSignedGolomb();
                int count = reader.readUnsignedGolomb();
                if (count > 256) return DEFAULT;
                for (int index = 0; index < count; index++) reader.readSignedGolomb();
            }
            case 2 -> { }
            default -> { return DEFAULT; }
        }
        // max_num_ref_frames, the frame-number gaps flag, and the width and height in macroblocks
        // follow.
        reader.readUnsignedGolomb();
        reader.readBits(1);
        reader.readUnsignedGolomb();
        reader.readUnsignedGolomb();
        // mb_adaptive_frame_field_flag exists only when frame_mbs_only_flag is 0.
        if (reader.readBits(1) == 0) reader.readBits(1);
        reader.readBits(1);
        // When frame cropping is flagged, four crop offsets follow.
        if (reader.readBits(1) != 0) {
            for (int index = 0; index < 4; index++) reader.readUnsignedGolomb();
        }

        int fullRange = 0;
        int colourPrimaries = 0;
        int transferCharacteristics = 0;
        int matrixCoefficients = 0;
        // VUI block; without it the colour fields stay 0.
        if (reader.readBits(1) != 0) {
            // aspect_ratio_idc 255 is Extended_SAR, whose 16-bit width and height are skipped as
            // one 32-bit read.
            if (reader.readBits(1) != 0 && reader.readBits(8) == 255) reader.readBits(32);
            if (reader.readBits(1) != 0) reader.readBits(1);
            if (reader.readBits(1) != 0) {
                reader.readBits(3);
                // video_format (3 bits) is skipped, then the full-range flag maps to 1 or 2.
                fullRange = reader.readBits(1) != 0 ? 1 : 2;
                if (reader.readBits(1) != 0) {
                    colourPrimaries = reader.readBits(8);
                    transferCharacteristics = reader.readBits(8);
                    matrixCoefficients = reader.readBits(8);
                }
            }
            if (reader.readBits(1) != 0) {
                reader.readUnsignedGolomb();
                reader.readUnsignedGolomb();
            }
            // Timing info: two 32-bit fields and fixed_frame_rate_flag.
            if (reader.readBits(1) != 0) {
                reader.readBits(32);
                reader.readBits(32);
                reader.readBits(1);
            }
            final boolean nalCpb = reader.readBits(1) != 0;
            if (nalCpb) skipHrdParameters(reader);
            final boolean vclCpb = reader.readBits(1) != 0;
            if (vclCpb) skipHrdParameters(reader);
            // low_delay_hrd_flag appears only if either HRD block was present.
            if (nalCpb || vclCpb) reader.readBits(1);
            reader.readBits(1);
            // Bitstream restriction: one flag followed by six Exp-Golomb fields.
            if (reader.readBits(1) != 0) {
                reader.readBits(1);
                for (int index = 0; index < 6; index++) reader.readUnsignedGolomb();
            }
        }
        // rbsp_stop_one_bit must be 1.
        if (reader.readBits(1) != 1) {
            throw new IllegalArgumentException("invalid SPS trailing bits");
        }
        // The bits left (sampleRate, the bit length, minus aacProfile, the read position) must equal
        // (8 - (aacProfile & 7)) & 7, and those bits must be zero: a position & 7 of 5 needs 3, of 0 needs 0.
        final int remainingBytes = reader.sampleRate - reader.aacProfile;
        if (remainingBytes != ((8 - (reader.aacProfile & 7)) & 7) || reader.readBits(remainingBytes) != 0) {
            throw new IllegalArgumentException("invalid SPS trailing bits");
        }
        return new SpsInfo(fullRange, colourPrimaries, transferCharacteristics, matrixCoefficients,
                chromaFormatIdc, bitDepthLuma, bitDepthChroma);
    }

    /**
     * Skips one hrd_parameters structure. The count is coded minus one, so the inclusive loop
     * reads value plus one entries, and a coded 0 still reads one; a value above 31 throws.
     */
    public static void skipHrdParameters(AacConfig reader) {
        int cpbCount = reader.readUnsignedGolomb();
        if (cpbCount > 31) throw new IllegalArgumentException("invalid SPS HRD count");
        // bit_rate_scale and cpb_size_scale, 4 bits each.
        reader.readBits(8);
        for (int index = 0; index <= cpbCount; index++) {
            reader.readUnsignedGolomb();
            reader.readUnsignedGolomb();
            reader.readBits(1);
        }
        // Four 5-bit delay and offset length fields end the structure.
        reader.readBits(20);
    }
}
