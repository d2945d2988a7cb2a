/*
 * Parses a little-endian binary record into audio format values, a duration, an optional crop size
 * and two trailing byte blocks. parse checks the magic value, the version, the header length and
 * the exact total length, and returns null on any mismatch rather than throwing. The constructor
 * only clamps the crop size and stores the arrays it is given.
 */
package exec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class PayloadPacket {
  public final int formatTag;
  public final int channels;
  public final int sampleRate;
  public final int bitsPerSample;
  public final int blockAlign;
  public final long durationUs;
  public final int cropWidth;
  public final int cropHeight;
  public final byte[] firstBlock;
  public final byte[] secondBlock;

  public PayloadPacket(
      int formatTag,
      int channels,
      int sampleRate,
      int bitsPerSample,
      int blockAlign,
      long durationUs,
      int cropWidth,
      int cropHeight,
      byte[] firstBlock,
      byte[] secondBlock) {
    this.formatTag = formatTag;
    this.channels = channels;
    this.sampleRate = sampleRate;
    this.bitsPerSample = bitsPerSample;
    this.blockAlign = blockAlign;
    this.durationUs = durationUs;
    // Negative crop sizes are stored as 0, and version 1 packets always carry 0 here.
    this.cropWidth = Math.max(0, cropWidth);
    this.cropHeight = Math.max(0, cropHeight);
    this.firstBlock = firstBlock;
    this.secondBlock = secondBlock;
  }

  /**
   * Decodes the first block as UTF-8, where malformed bytes become replacement characters instead
   * of raising an error.
   */
  public String firstBlockString() {
    return new String(firstBlock, StandardCharsets.UTF_8);
  }

  public static PayloadPacket parse(byte[] data) {
    // A version 1 header is 40 bytes: magic 4, version 2, format 2, four ints 16, duration 8 and
    // two sizes 8. Version 2 adds two crop ints for 48.
    if (data.length < 40) {
      return null;
    }
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    // Header magic value.
    if (buffer.getInt() != 1280463952) {
      return null;
    }
    // Read as unsigned, so a raw 0xFFFF becomes 65535 and is rejected instead of going negative.
    int version = Short.toUnsignedInt(buffer.getShort());
    if (version != 1 && version != 2) {
      return null;
    }
    int headerSize = version == 2 ? 48 : 40;
    if (data.length < headerSize) {
      return null;
    }
    int formatTag = Short.toUnsignedInt(buffer.getShort());
    int channels = buffer.getInt();
    int sampleRate = buffer.getInt();
    int bitsPerSample = buffer.getInt();
    int blockAlign = buffer.getInt();
    long durationUs = buffer.getLong();
    int cropWidth = version == 2 ? buffer.getInt() : 0;
    int cropHeight = version == 2 ? buffer.getInt() : 0;
    long firstBlockSize = Integer.toUnsignedLong(buffer.getInt());
    long secondBlockSize = Integer.toUnsignedLong(buffer.getInt());
    // The sizes are widened to unsigned longs so the sum cannot wrap. For example, version 1 with
    // sizes 3 and 5 needs exactly 48 bytes. Each size must also fit an int for the copies.
    if (headerSize + firstBlockSize + secondBlockSize != data.length
        || firstBlockSize > Integer.MAX_VALUE || secondBlockSize > Integer.MAX_VALUE) {
      return null;
    }
    int firstLength = (int) firstBlockSize;
    // The second block takes everything after the first, and the length check makes that exactly
    // secondBlockSize bytes.
    return new PayloadPacket(formatTag, channels, sampleRate, bitsPerSample, blockAlign, durationUs,
        cropWidth, cropHeight, Arrays.copyOfRange(data, headerSize, headerSize + firstLength),
        Arrays.copyOfRange(data, headerSize + firstLength, data.length));
  }
}
