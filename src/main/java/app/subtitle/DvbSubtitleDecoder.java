/*
 * Decodes one buffer of subtitle data into bitmap cues: it first tries to zlib-inflate the bytes,
 * then walks a run of sections, each a 1-byte type and a 2-byte length. Types 20, 21 and 22 fill
 * the shared DvbState with palette, pixel bytes and geometry, and type 128 turns a complete state
 * into one bitmap cue, then clears the state. The state is also cleared at the start of each call,
 * so a cue needs all its sections in the same buffer. The input and output holders and the
 * inflater are reused from call to call.
 */
package app.subtitle;

import app.castplayer.ByteHolder;
import app.castplayer.Util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class DvbSubtitleDecoder extends SubtitleDecoder {
    /**
     * Reads the caller's bytes, or output's array once inflation succeeds.
     */
    public final ByteHolder input;
    /**
     * Growable buffer for inflated bytes; it keeps its size across calls.
     */
    public final ByteHolder output;
    public final DvbState state;
    /**
     * Created on first use and reset after each attempt so the next call starts clean.
     */
    public Inflater inflater;

    @Override
    public final ReceiverSurface decode(byte[] data, int length, boolean reset) {
        ByteHolder input = this.input;
        input.setData(length, data);
        inflate:
        {
            // Zlib-compressed data starts with 0x78.
            if (input.bytesLeft() > 0 && input.peekUnsignedByte() == 120) {
                if (inflater == null) {
                    this.inflater = new Inflater();
                }
                Inflater inflater = this.inflater;
                int sdkInt = Util.SDK_INT;
                if (input.bytesLeft() > 0) {
                    ByteHolder output = this.output;
                    // Makes room for at least twice the input when output is smaller, e.g. 300
                    // input bytes with a 256-byte buffer asks for 600.
                    if (output.data.length < input.bytesLeft()) {
                        output.ensureCapacity(input.bytesLeft() * 2);
                    }

                    if (inflater == null) {
                        inflater = new Inflater();
                    }
                    // The inflater reads from input's array starting at its current position;
                    // input's own position does not move, so a failed attempt leaves the original
                    // bytes intact for parsing.
                    inflater.setInput(input.data, input.position, input.bytesLeft());
                    int position = 0;
                    inflated:
                    {
                        try {
                            while (true) {
                                // Each pass writes after the bytes already inflated.
                                int inflatedBytes = inflater.inflate(output.data, position, output.data.length - position);
                                position += inflatedBytes;
                                // Only a finished stream counts; the limit is set to the inflated
                                // count and input is then pointed at output.
                                if (inflater.finished()) {
                                    output.setLimit(position);
                                    break inflated;
                                }
                                // A stream that needs a dictionary or more input is incomplete, so
                                // the loop gives up and the raw bytes are parsed instead.
                                if (inflater.needsDictionary() || inflater.needsInput()) {
                                    break;
                                }
                                // Output is full but the stream continues: double it and keep
                                // going, e.g. 600 filled bytes grow to 1,200.
                                if (position == output.data.length) {
                                    output.ensureCapacity(output.data.length * 2);
                                }
                            }
                        } catch (DataFormatException e) {
                        } finally {
                            // Runs on success, failure and the DataFormatException path alike.
                            inflater.reset();
                        }
                        // Inflating did not finish; the data is parsed as it came.
                        break inflate;
                    }
                    input.setData(output.limit, output.data);
                }
            }
        }
        // State is cleared per call so nothing from an earlier buffer can finish a cue in this
        // one.
        DvbState dvbState = this.state;
        dvbState.videoWidth = 0;
        dvbState.videoHeight = 0;
        dvbState.xOffset = 0;
        dvbState.yOffset = 0;
        dvbState.bitmapWidth = 0;
        dvbState.bitmapHeight = 0;
        ByteHolder pixelData = dvbState.pixelData;
        pixelData.reset(0);
        dvbState.paletteReady = false;
        ArrayList cues = new ArrayList();
        // A section needs at least its 3 header bytes; sectionEnd counts from just after them.
        while (input.bytesLeft() >= 3) {
            int dataLimit = input.limit;
            int sectionType = input.readUnsignedByte();
            int sectionLength = input.readUnsignedShort();
            int sectionEnd = input.position + sectionLength;
            CueRecord cue = null;
            // A section that claims to run past the data moves input to its end, so the loop stops
            // and that section yields no cue.
            if (sectionEnd > dataLimit) {
                input.setPosition(dataLimit);
            } else {
                int[] palette = dvbState.palette;
                if (sectionType != 128) {
                    switch (sectionType) {
                        case 20:
                            // Two header bytes then 5-byte entries, so the length must be 2 more
                            // than a multiple of 5; e.g. 12 gives 12 / 5 = 2 entries. Each entry
                            // is index, Y, Cr, Cb, alpha and becomes ARGB with alpha in the top
                            // byte and red, green and blue each clamped to 0..255; Y=128 with
                            // Cr=Cb=128 gives gray 0x808080. The fill clears entries from any
                            // earlier palette section in this buffer.
                            if (sectionLength % 5 != 2) {
                                break;
                            }
                            input.skipBytes(2);
                            Arrays.fill(palette, 0);
                            int entryCount = sectionLength / 5;
                            for (int entry = 0; entry < entryCount; entry++) {
                                int index = input.readUnsignedByte();
                                int y = input.readUnsignedByte();
                                int cr = input.readUnsignedByte();
                                int cb = input.readUnsignedByte();
                                int alpha = input.readUnsignedByte();
                                double luma = y;
                                double crDelta = cr - 128;
                                double cbDelta = cb - 128;
                                palette[index] = Util.clamp((int) (luma + (1.772d * cbDelta)), 0, 255) | (alpha << 24) | (Util.clamp((int) (luma - (0.34414d * cbDelta) - (0.71414d * crDelta)), 0, 255) << 8) | (Util.clamp((int) ((1.402d * crDelta) + luma), 0, 255) << 16);
                            }
                            // Set only after a correctly sized palette section, and needed before
                            // a type-128 section can build a cue.
                            dvbState.paletteReady = true;
                            break;
                        case 21:
                            if (sectionLength < 4) {
                                break;
                            } else {
                                // After 3 skipped bytes, the high bit of the fourth marks an
                                // 11-byte header: those 4 bytes, 3 length bytes and 2 each for
                                // width and height.
                                input.skipBytes(3);
                                boolean hasHeader = (input.readUnsignedByte() & 128) != 0;
                                int remaining = sectionLength - 4;
                                if (hasHeader) {
                                    // The header needs 7 more bytes: 3 for the total length and 2
                                    // each for width and height.
                                    if (remaining < 7) {
                                        break;
                                    } else {
                                        int totalLength = input.readUnsignedInt24();
                                        // The pixel byte count is totalLength - 4, so smaller
                                        // values would be negative.
                                        if (totalLength < 4) {
                                            break;
                                        }
                                        dvbState.bitmapWidth = input.readUnsignedShort();
                                        dvbState.bitmapHeight = input.readUnsignedShort();
                                        pixelData.reset(totalLength - 4);
                                        remaining = sectionLength - 11;
                                    }
                                }
                                // Copies as much as fits between pixelData's position and limit;
                                // e.g. totalLength 1,004 expects 1,000 bytes, a header section of
                                // length 511 brings 500 (511 - 11) and a later headerless section
                                // of length 504 brings the other 500 (504 - 4).
                                int pixelPosition = pixelData.position;
                                int pixelLimit = pixelData.limit;
                                if (pixelPosition < pixelLimit && remaining > 0) {
                                    int min = Math.min(remaining, pixelLimit - pixelPosition);
                                    input.readBytes(pixelData.data, pixelPosition, min);
                                    pixelData.setPosition(pixelPosition + min);
                                }
                            }
                            break;
                        case 22:
                            // Needs 19 bytes: 2 each for video width and height, 11 skipped, then
                            // 2 each for the x and y offsets.
                            if (sectionLength < 19) {
                                break;
                            }
                            dvbState.videoWidth = input.readUnsignedShort();
                            dvbState.videoHeight = input.readUnsignedShort();
                            input.skipBytes(11);
                            dvbState.xOffset = input.readUnsignedShort();
                            dvbState.yOffset = input.readUnsignedShort();
                            break;
                        // Unknown types are skipped whole by the jump to sectionEnd below.
                        default:
                            break;
                    }
                } else {
                    // A cue needs non-zero video and bitmap sizes, every expected pixel byte
                    // received (position has reached a non-zero limit) and a palette.
                    if (dvbState.videoWidth != 0 && dvbState.videoHeight != 0 && dvbState.bitmapWidth != 0 && dvbState.bitmapHeight != 0) {
                        int pixelLimit = pixelData.limit;
                        if (pixelLimit != 0 && pixelData.position == pixelLimit && dvbState.paletteReady) {
                            pixelData.setPosition(0);
                            // A non-zero byte is one pixel of that palette index. A zero byte
                            // starts a run: its flags byte gives a 6-bit length, or a 14-bit one
                            // with the next byte when bit 6 is set, and bit 7 picks the color from
                            // the next byte's palette index, else 0. E.g. 00 C1 02 05 fills (1 <<
                            // 8) | 2 = 258 pixels with palette[5]. A zero flags byte writes
                            // nothing, runs stop at pixelCount, and pixels never reached stay 0.
                            int pixelCount = dvbState.bitmapWidth * dvbState.bitmapHeight;
                            int[] pixels = new int[pixelCount];
                            int pixelIndex = 0;
                            while (pixelIndex < pixelCount && pixelData.bytesLeft() > 0) {
                                int code = pixelData.readUnsignedByte();
                                if (code != 0) {
                                    pixels[pixelIndex] = palette[code];
                                    pixelIndex++;
                                } else {
                                    int runFlags = pixelData.readUnsignedByte();
                                    if (runFlags != 0) {
                                        int runLength = (runFlags & 64) == 0 ? runFlags & 63 : ((runFlags & 63) << 8) | pixelData.readUnsignedByte();
                                        int runColor = (runFlags & 128) == 0 ? 0 : palette[pixelData.readUnsignedByte()];
                                        int runEnd = Math.min(runLength + pixelIndex, pixelCount);
                                        Arrays.fill(pixels, pixelIndex, runEnd, runColor);
                                        pixelIndex = runEnd;
                                    }
                                }
                            }
                            // Placement and size go in as fractions of the video size; e.g. a
                            // 960x108 bitmap at x 480, y 900 on 1920x1080 video gives 0.8333
                            // vertically, 0.25 horizontally, width 0.5 and height 0.1.
                            cue = new CueRecord(null, null, null, Bitmap.createBitmap(pixels, dvbState.bitmapWidth, dvbState.bitmapHeight, Bitmap.Config.ARGB_8888), (float) dvbState.yOffset / dvbState.videoHeight, 0, 0, (float) dvbState.xOffset / dvbState.videoWidth, 0, Integer.MIN_VALUE, -3.4028235E38f, (float) dvbState.bitmapWidth / dvbState.videoWidth, (float) dvbState.bitmapHeight / dvbState.videoHeight, false, -16777216, Integer.MIN_VALUE, 0.0f);
                        }
                    }
                    // Cleared after every type-128 section, whether or not it made a cue, so the
                    // next cue must send its sections again; the palette array itself keeps its
                    // values.
                    dvbState.videoWidth = 0;
                    dvbState.videoHeight = 0;
                    dvbState.xOffset = 0;
                    dvbState.yOffset = 0;
                    dvbState.bitmapWidth = 0;
                    dvbState.bitmapHeight = 0;
                    pixelData.reset(0);
                    dvbState.paletteReady = false;
                }
                // Jumps to the declared end however many bytes the case read, so a short or
                // ignored section does not misalign the next header.
                input.setPosition(sectionEnd);
            }
            if (cue != null) {
                cues.add(cue);
            }
        }
        // Cues are returned in section order in an unmodifiable list.
        return new BufferPool(2, Collections.unmodifiableList(cues));
    }

    /**
     * Buffers and state are created once here and reused by every decode call.
     */
    public DvbSubtitleDecoder() {
        super();
        this.input = new ByteHolder();
        this.output = new ByteHolder();
        this.state = new DvbState();
    }
}
