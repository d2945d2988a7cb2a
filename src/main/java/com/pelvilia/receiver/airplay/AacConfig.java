/*
 * Holds an AAC codec setup (configuration bytes, a sample rate limited to 44100 or 48000, and a
 * profile) for the audio decoder. The one-argument constructor instead turns the same fields into
 * an MSB-first bit reader, copying every input byte after the first and dropping each 0x03 that
 * follows two zero bytes. readBits, readUnsignedGolomb and readSignedGolomb then advance one
 * shared position through those bits.
 */
package com.pelvilia.receiver.airplay;

public final class AacConfig {
    public final byte[] config;
    public int sampleRate;
    public int aacProfile;

    public AacConfig(byte[] config, int sampleRate, int aacProfile) {
        // Any other rate throws before a field is assigned.
        if (sampleRate != 44100 && sampleRate != 48000) throw new IllegalArgumentException("unsupported audio shape");
        this.sampleRate = sampleRate;
        // The clone keeps later changes to the caller's array out of this object.
        this.config = config.clone();
        this.aacProfile = aacProfile;
    }

    // Bit reader over an SPS with the NAL header and prevention bytes removed:
    // sampleRate holds the bit length and aacProfile the read position.
    public AacConfig(byte[] raw) {
        // Byte 0 is skipped, so the copy is one byte shorter; prevention bytes dropped later leave
        // unused zero bytes at the tail.
        this.config = new byte[raw.length - 1];
        int previousZeroBytes = 0;
        for (int index = 1; index < raw.length; index++) {
            byte signedByte = raw[index];
            int byteValue = signedByte & 255;
            // Example: 00 00 03 01 copies as 00 00 01; a 03 after only one zero byte is copied as
            // data.
            if (previousZeroBytes >= 2 && byteValue == 3) {
                // A prevention byte must be followed by a byte of value 0 to 3; at the end of
                // input or before a larger byte it is rejected.
                if (index + 1 == raw.length || (raw[index + 1] & 255) > 3) throw new IllegalArgumentException("invalid SPS prevention byte");
            } else {
                this.config[sampleRate++] = signedByte;
                if (byteValue == 0) {
                    previousZeroBytes++;
                    continue;
                }
            }
            // Both a dropped 03 and a non-zero byte restart the zero count.
            previousZeroBytes = 0;
        }
        // Turns the copied byte count into a bit count, so unused tail bytes are never read.
        sampleRate *= 8;
    }

    public int readBits(int bits) {
        // Checked before reading, so a failed read leaves the position unchanged.
        if (aacProfile + bits > sampleRate) throw new IllegalArgumentException("truncated SPS");
        int result = 0;
        for (int index = 0; index < bits; index++) {
            // Bit position p is in byte p>>>3 at shift 7-(p&7); position 10 reads byte 1 at shift
            // 5.
            result = result << 1 | (config[aacProfile >>> 3] & 255) >>> 7 - (aacProfile & 7) & 1;
            aacProfile++;
        }
        return result;
    }

    public int readSignedGolomb() {
        int value = readUnsignedGolomb();
        // Maps 0,1,2,3,4 to 0,1,-1,2,-2.
        return (value & 1) == 0 ? -(value / 2) : (value + 1) / 2;
    }

    public int readUnsignedGolomb() {
        int leadingZeros = 0;
        while (readBits(1) == 0) {
            // More than 24 zeros is rejected before 1 << leadingZeros can grow out of range.
            if (++leadingZeros > 24) throw new IllegalArgumentException("invalid SPS Golomb value");
        }
        // Example: bits 0 0 1 1 0 give two zeros, then the suffix 10 (2), so 2 + 3 = 5.
        return readBits(leadingZeros) + ((1 << leadingZeros) - 1);
    }
}
