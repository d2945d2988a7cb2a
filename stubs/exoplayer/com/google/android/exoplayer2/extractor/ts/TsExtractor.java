// Stand-in for ExoPlayer's com.google.android.exoplayer2.extractor.ts.TsExtractor (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers: construction, sniffing and init.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;

/** Recognises an MPEG transport stream: five 188-byte packets in a row starting with sync byte 0x47. */
public final class TsExtractor implements Extractor {

    public static final int TS_PACKET_SIZE = 188;

    static final int SNIFF_PACKET_COUNT = 5;

    /** 1 multi-program, 2 HLS (single program, timestamps from the playlist). */
    public final int mode;

    public final TimestampAdjuster timestampAdjuster;

    public final DefaultTsPayloadReaderFactory payloadReaderFactory;

    public ExtractorOutput output;

    public TsExtractor() {
        this(1, new TimestampAdjuster(0L), new DefaultTsPayloadReaderFactory(0));
    }

    public TsExtractor(int mode, TimestampAdjuster timestampAdjuster, DefaultTsPayloadReaderFactory payloadReaderFactory) {
        this.mode = mode;
        this.timestampAdjuster = timestampAdjuster;
        this.payloadReaderFactory = payloadReaderFactory;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] buffer = new byte[TS_PACKET_SIZE * SNIFF_PACKET_COUNT];
        input.R(buffer, 0, buffer.length);
        for (int start = 0; start < TS_PACKET_SIZE; start++) {
            boolean synced = true;
            for (int i = 0; i < SNIFF_PACKET_COUNT && synced; i++) {
                synced = buffer[start + i * TS_PACKET_SIZE] == 0x47;
            }
            if (synced) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
