/*
 * Chooses an extractor for an HLS segment by sniffing the start of its data with candidates in
 * priority order. The types implied by the playlist MIME type, the Content-Type header and the URI
 * come first, then the rest of TS_PAYLOAD_TYPES in table order. The first candidate whose sniff
 * succeeds is returned. If none succeeds, the first candidate that matched a hint, or was type 11,
 * is returned instead. The peek position is reset to 0 around each sniff, so every candidate sees
 * the same bytes.
 */
package app.cache.media;

import android.net.Uri;
import android.text.TextUtils;

import app.castplayer.Assertions;
import app.castplayer.MimeTypes;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import commands.Ac3StreamExtractor;
import commands.Ac4StreamExtractor;
import commands.AdtsStreamExtractor;

import input.BufferedExtractorInput;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import media.sampletable.FragmentedMp4Parser;

import app.media.MetadataEntry;

import mpeg.MpegAudioExtractor;

import playback.events.FormatBuilder;

public final class SniffingExtractorFactory implements HlsExtractorFactory {
    /**
     * The known extractor types, in fallback order: 0 AC-3, 1 AC-4, 2 ADTS, 7 MPEG audio, 8
     * fragmented MP4, 11 TS, 13 WebVTT.
     */
    public static final int[] TS_PAYLOAD_TYPES = {8, 13, 11, 2, 0, 1, 7};

    public static void addIfAbsent(int value, ArrayList list) {
        // Types missing from the table and duplicates are skipped, so the list holds at most seven
        // entries. For example, hints 11, 11 and one type not in the table give [11, 8, 13, 2, 0,
        // 1, 7].
        if (LegacyMediaUtils.indexOfInt(TS_PAYLOAD_TYPES, value, 0, 7) == -1 || list.contains(value)) {
            return;
        }
        list.add(value);
    }

    @Override
    public final ExtractorHolder createExtractor(Uri segmentUri, Format playlistFormat, List muxedCaptionFormats, TimestampAdjuster timestampAdjuster, Map responseHeaders, BufferedExtractorInput dataReader) throws IOException {
        int formatType = Assertions.trackTypeFromMime(playlistFormat.sampleMimeType);
        // Only the first Content-Type value is used; a missing or empty list gives a null MIME
        // type.
        List list = (List) responseHeaders.get("Content-Type");
        int headerType = Assertions.trackTypeFromMime(list == null || list.isEmpty() ? null : (String) list.get(0));
        int uriType = Assertions.trackTypeFromUri(segmentUri);
        ArrayList extractorOrder = new ArrayList(7);
        addIfAbsent(formatType, extractorOrder);
        addIfAbsent(headerType, extractorOrder);
        addIfAbsent(uriType, extractorOrder);
        for (int type : TS_PAYLOAD_TYPES) {
            addIfAbsent(type, extractorOrder);
        }
        // Peeking starts from the beginning of the segment.
        dataReader.peekPosition = 0;
        Extractor fallbackExtractor = null;
        for (int i = 0; i < extractorOrder.size(); i++) {
            int extractorType = ((Integer) extractorOrder.get(i)).intValue();
            // Type 13 gets a WebVTT extractor using the playlist language, 11 and 8 go through the
            // helper methods below, and 0, 1, 2 and 7 get the audio extractors.
            Extractor extractor = extractorType != 0 ? extractorType != 1 ? extractorType != 2 ? extractorType != 7 ? extractorType != 8 ? extractorType != 11 ? extractorType != 13 ? null : new WebvttSegmentExtractor(playlistFormat.language, timestampAdjuster) : createTsExtractor(playlistFormat, muxedCaptionFormats, timestampAdjuster) : createFragmentedMp4Extractor(playlistFormat, muxedCaptionFormats, timestampAdjuster) : new MpegAudioExtractor(0L) : new AdtsStreamExtractor() : new Ac4StreamExtractor() : new Ac3StreamExtractor();
            extractor.getClass();
            boolean sniffed = false;
            try {
                sniffed = extractor.sniff(dataReader);
            } catch (EOFException e) {
            } finally {
                // Rewinds so that the next candidate, or the chosen extractor, starts at the first
                // byte.
                dataReader.peekPosition = 0;
            }
            if (sniffed) {
                return new ExtractorHolder(extractor, playlistFormat, timestampAdjuster);
            }
            // Keeps the first extractor that matched a hint, and accepts TS as a fallback even
            // without a hint.
            if (fallbackExtractor == null && (extractorType == formatType || extractorType == headerType || extractorType == uriType || extractorType == 11)) {
                fallbackExtractor = extractor;
            }
        }
        // Type 11 is always in the list and always qualifies as a fallback, so this value is never
        // null here.
        return new ExtractorHolder(Objects.requireNonNull(fallbackExtractor), playlistFormat, timestampAdjuster);
    }

    private static FragmentedMp4Parser createFragmentedMp4Extractor(Format format, List list, TimestampAdjuster timestampAdjuster) {
        Metadata metadata = format.metadata;
        boolean hasVariantInfos = false;
        if (metadata != null) {
            for (MetadataEntry entry : metadata.entries) {
                if (entry instanceof TrackMetadataEntry) {
                    // Only the first TrackMetadataEntry counts; flag 4 is set when its variant
                    // infos are not empty.
                    hasVariantInfos = !((TrackMetadataEntry) entry).variantInfos.isEmpty();
                    break;
                }
            }
        }
        int flags = hasVariantInfos ? 4 : 0;
        // A null caption list becomes an empty one.
        List captionFormats = list != null ? list : Collections.emptyList();
        return new FragmentedMp4Parser(flags, timestampAdjuster, captionFormats, null);
    }

    private static TsExtractor createTsExtractor(Format format, List list, TimestampAdjuster timestampAdjuster) {
        int i2;
        List emptyList;
        if (list != null) {
            emptyList = list;
            // With caption formats from the caller, the base flags are 48 (16 | 32). Otherwise
            // they are 16, with a single CEA-608 caption format.
            i2 = 48;
        } else {
            FormatBuilder builder = new FormatBuilder();
            builder.sampleMimeType = "application/cea-608";
            emptyList = Collections.singletonList(new Format(builder));
            i2 = 16;
        }
        String str = format.codecs;
        // Flag 2 is added when findCodec finds no audio/mp4a-latm match, and flag 4 when it finds
        // no video/avc match. For example, with no caption list and only a video/avc match, the
        // flags are 16 | 2 = 18.
        if (!TextUtils.isEmpty(str)) {
            if (MimeTypes.findCodec(str, "audio/mp4a-latm") == null) {
                i2 |= 2;
            }
            if (MimeTypes.findCodec(str, "video/avc") == null) {
                i2 |= 4;
            }
        }
        // Mode 2 is passed to TsExtractor.
        return new TsExtractor(2, timestampAdjuster, new DefaultTsPayloadReaderFactory(i2, emptyList));
    }
}
