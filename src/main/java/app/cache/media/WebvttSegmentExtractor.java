package app.cache.media;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

/**
 * Recognises a WebVTT subtitle segment of an HLS stream by its "WEBVTT" header, with or without
 * a UTF-8 byte order mark. The language and timestamp adjuster are those of the playlist.
 */
public final class WebvttSegmentExtractor implements Extractor {

    static final byte[] HEADER = {'W', 'E', 'B', 'V', 'T', 'T'};

    public final String language;

    public final TimestampAdjuster timestampAdjuster;

    public ExtractorOutput output;

    public WebvttSegmentExtractor(String language, TimestampAdjuster timestampAdjuster) {
        this.language = language;
        this.timestampAdjuster = timestampAdjuster;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] data = new byte[9];
        input.C(data, 0, 6, false);
        if (startsWithHeader(data, 0)) {
            return true;
        }
        input.C(data, 6, 3, false);
        boolean bom = (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF;
        return bom && startsWithHeader(data, 3);
    }

    private static boolean startsWithHeader(byte[] data, int offset) {
        for (int i = 0; i < HEADER.length; i++) {
            if (data[offset + i] != HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
