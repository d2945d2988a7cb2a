package decoding;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;

import event.EventMessage;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;

/**
 * Decodes an emsg sample: the scheme id and the value as NUL-terminated UTF-8 strings, then the
 * duration in ms and the id as 64-bit big-endian numbers, then the message bytes.
 */
public final class MetadataDecoder {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public final int kind;

    public MetadataDecoder(int kind) {
        this.kind = kind;
    }

    /** Null when the sample is too short to hold an event message. */
    public Metadata decode(MetadataInputBuffer buffer) {
        ByteBuffer data = buffer.data;
        if (data == null) return null;
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        int schemeEnd = indexOfNul(bytes, 0);
        int valueEnd = schemeEnd < 0 ? -1 : indexOfNul(bytes, schemeEnd + 1);
        if (valueEnd < 0 || bytes.length < valueEnd + 1 + 16) return null;
        String schemeIdUri = new String(bytes, 0, schemeEnd, UTF_8);
        String value = new String(bytes, schemeEnd + 1, valueEnd - schemeEnd - 1, UTF_8);
        ByteBuffer numbers = ByteBuffer.wrap(bytes, valueEnd + 1, 16);
        long durationMs = numbers.getLong();
        long id = numbers.getLong();
        int messageStart = valueEnd + 1 + 16;
        byte[] messageData = new byte[bytes.length - messageStart];
        System.arraycopy(bytes, messageStart, messageData, 0, messageData.length);
        return new Metadata(Collections.singletonList(new EventMessage(schemeIdUri, value, durationMs, id, messageData)));
    }

    private static int indexOfNul(byte[] bytes, int from) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == 0) return i;
        }
        return -1;
    }
}
