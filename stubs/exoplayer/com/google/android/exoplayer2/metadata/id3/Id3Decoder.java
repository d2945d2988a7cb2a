// Stand-in for ExoPlayer's ID3 decoder (ExoPlayer is not served by any registry here): the one member
// that the project calls (exolegacy CastReceiverSupport.readId3Metadata), written from that caller.
// It decodes the frames this tree has types for: PRIV (media.id3.PrivFrame) and the URL link frames
// W*** (media.id3.UrlLinkFrame); other frames are skipped.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.MetadataEntry;
import media.id3.FrameIdFilter;
import media.id3.PrivFrame;
import media.id3.UrlLinkFrame;

public class Id3Decoder {

    private final FrameIdFilter framePredicate;

    /** framePredicate picks the frames to decode; null decodes all. */
    public Id3Decoder(FrameIdFilter framePredicate) {
        this.framePredicate = framePredicate;
    }

    /** Decodes the ID3v2 tag in the first size bytes of data; null when it has no valid header. */
    public Metadata t0(int size, byte[] data) {
        if (size < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        int majorVersion = data[3] & 0xFF;
        if (majorVersion < 2 || majorVersion > 4) {
            return null;
        }
        int flags = data[5] & 0xFF;
        int end = Math.min(size, 10 + synchSafe(data, 6));
        int position = 10;
        if (majorVersion > 2 && (flags & 0x40) != 0) {
            // The extended header's size counts itself in v4 but not in v3.
            int extended = majorVersion == 4 ? synchSafe(data, 10) : readInt(data, 10) + 4;
            position += extended;
        }
        int idLength = majorVersion == 2 ? 3 : 4;
        int headerLength = majorVersion == 2 ? 6 : 10;
        List<MetadataEntry> entries = new ArrayList<>();
        while (position + headerLength <= end && data[position] != 0) {
            int frameSize;
            if (majorVersion == 2) {
                frameSize = (data[position + 3] & 0xFF) << 16 | (data[position + 4] & 0xFF) << 8 | (data[position + 5] & 0xFF);
            } else if (majorVersion == 3) {
                frameSize = readInt(data, position + 4);
            } else {
                frameSize = synchSafe(data, position + 4);
            }
            int bodyStart = position + headerLength;
            if (frameSize < 0 || bodyStart + frameSize > end) {
                break;
            }
            int id0 = data[position] & 0xFF;
            int id1 = data[position + 1] & 0xFF;
            int id2 = data[position + 2] & 0xFF;
            int id3 = idLength == 4 ? data[position + 3] & 0xFF : 0;
            if (framePredicate == null || framePredicate.matches(majorVersion, id0, id1, id2, id3)) {
                String id = new String(data, position, idLength, StandardCharsets.ISO_8859_1);
                MetadataEntry entry = decodeFrame(id, data, bodyStart, bodyStart + frameSize);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            position = bodyStart + frameSize;
        }
        return new Metadata(entries);
    }

    private static MetadataEntry decodeFrame(String id, byte[] data, int start, int end) {
        if (id.equals("PRIV") || id.equals("PRV")) {
            int ownerEnd = indexOfZero(data, start, end);
            String owner = new String(data, start, ownerEnd - start, StandardCharsets.ISO_8859_1);
            return new PrivFrame(owner, Arrays.copyOfRange(data, Math.min(ownerEnd + 1, end), end));
        }
        if (id.equals("WXXX") || id.equals("WXX")) {
            if (start >= end) {
                return null;
            }
            int encoding = data[start];
            boolean wide = encoding == 1 || encoding == 2;
            int descriptionEnd = wide ? indexOfWideZero(data, start + 1, end) : indexOfZero(data, start + 1, end);
            String description = new String(data, start + 1, descriptionEnd - start - 1, charset(encoding));
            int urlStart = Math.min(descriptionEnd + (wide ? 2 : 1), end);
            int urlEnd = indexOfZero(data, urlStart, end);
            return new UrlLinkFrame(id, description, new String(data, urlStart, urlEnd - urlStart, StandardCharsets.ISO_8859_1));
        }
        if (id.charAt(0) == 'W') {
            int urlEnd = indexOfZero(data, start, end);
            return new UrlLinkFrame(id, null, new String(data, start, urlEnd - start, StandardCharsets.ISO_8859_1));
        }
        return null;
    }

    private static java.nio.charset.Charset charset(int encoding) {
        switch (encoding) {
            case 1:
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    private static int indexOfZero(byte[] data, int from, int end) {
        for (int i = from; i < end; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return end;
    }

    private static int indexOfWideZero(byte[] data, int from, int end) {
        for (int i = from; i + 1 < end; i += 2) {
            if (data[i] == 0 && data[i + 1] == 0) {
                return i;
            }
        }
        return end;
    }

    private static int synchSafe(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
                | (data[offset + 2] & 0x7F) << 7 | (data[offset + 3] & 0x7F);
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }
}
