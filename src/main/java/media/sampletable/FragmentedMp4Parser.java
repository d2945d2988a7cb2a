package media.sampletable;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.IOException;
import java.util.List;

import media.extractor.SniffSupport;

/**
 * Recognises fragmented MP4 by its boxes: a file-type box with a known brand, and a moof or mvex
 * box (searched within the first 4 KiB, extended by the size of any moov box).
 */
public final class FragmentedMp4Parser implements Extractor {

    static final int SEARCH_LENGTH = 4096;

    static final int FTYP = box("ftyp");
    static final int MOOV = box("moov");
    static final int MOOF = box("moof");
    static final int MVEX = box("mvex");

    static final int[] COMPATIBLE_BRANDS = {
        box("isom"), box("iso2"), box("iso3"), box("iso4"), box("iso5"), box("iso6"), box("iso8"),
        box("avc1"), box("hvc1"), box("hev1"), box("av01"), box("mp41"), box("mp42"), box("3g2a"),
        box("3g2b"), box("3gr6"), box("3gs6"), box("3ge6"), box("3gg6"), box("M4V "), box("M4A "),
        box("f4v "), box("kddi"), box("M4VP"), box("qt  "), box("MSNV"), box("dby1"), box("isml"),
        box("pifs")};

    /** Extractor flags (4: the track has variant infos). */
    public final int flags;

    public final TimestampAdjuster timestampAdjuster;

    /** Caption formats muxed into the stream. */
    public final List closedCaptionFormats;

    /** The track to use when the stream has no moov box, or null. */
    public final Object sideloadedTrack;

    public ExtractorOutput output;

    public FragmentedMp4Parser(int flags, TimestampAdjuster timestampAdjuster, List closedCaptionFormats, Object sideloadedTrack) {
        this.flags = flags;
        this.timestampAdjuster = timestampAdjuster;
        this.closedCaptionFormats = closedCaptionFormats;
        this.sideloadedTrack = sideloadedTrack;
    }

    static int box(String type) {
        return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
    }

    static boolean isCompatibleBrand(int brand) {
        // Every 3GP brand ("3gp" plus a version character) is accepted.
        if (brand >>> 8 == (('3' << 16) | ('g' << 8) | 'p')) {
            return true;
        }
        for (int compatible : COMPATIBLE_BRANDS) {
            if (compatible == brand) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        long inputLength = input.b();
        int bytesToSearch = (int) (inputLength == -1 || inputLength > SEARCH_LENGTH ? SEARCH_LENGTH : inputLength);
        byte[] header = new byte[16];
        int bytesSearched = 0;
        boolean foundGoodFileType = false;
        boolean fragmented = false;
        while (bytesSearched < bytesToSearch) {
            int headerSize = 8;
            if (!input.C(header, 0, 8, true)) {
                break;
            }
            long atomSize = SniffSupport.u32(header, 0) & 0xFFFFFFFFL;
            int atomType = SniffSupport.u32(header, 4);
            if (atomSize == 1) {
                headerSize = 16;
                input.R(header, 8, 8);
                atomSize = ((SniffSupport.u32(header, 8) & 0xFFFFFFFFL) << 32) | (SniffSupport.u32(header, 12) & 0xFFFFFFFFL);
            } else if (atomSize == 0) {
                long end = input.b();
                if (end != -1) {
                    atomSize = end - input.H() + headerSize;
                }
            }
            if (atomSize < headerSize) {
                return false;
            }
            bytesSearched += headerSize;
            if (atomType == MOOV) {
                bytesToSearch += (int) atomSize;
                if (inputLength != -1 && bytesToSearch > inputLength) {
                    bytesToSearch = (int) inputLength;
                }
                continue;
            }
            if (atomType == MOOF || atomType == MVEX) {
                fragmented = true;
                break;
            }
            if (bytesSearched + atomSize - headerSize >= bytesToSearch) {
                break;
            }
            int atomDataSize = (int) (atomSize - headerSize);
            bytesSearched += atomDataSize;
            if (atomType == FTYP) {
                if (atomDataSize < 8) {
                    return false;
                }
                byte[] data = new byte[atomDataSize];
                input.R(data, 0, atomDataSize);
                // Major brand, minor version (skipped), then the compatible brands.
                for (int i = 0; i < atomDataSize / 4; i++) {
                    if (i != 1 && isCompatibleBrand(SniffSupport.u32(data, i * 4))) {
                        foundGoodFileType = true;
                        break;
                    }
                }
                if (!foundGoodFileType) {
                    return false;
                }
            } else if (atomDataSize != 0) {
                input.T(atomDataSize);
            }
        }
        return foundGoodFileType && fragmented;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }
}
