package media.video;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;

import java.util.Arrays;

/** The colour space, range and transfer of a video (-1 each when unknown) and its HDR static info. */
public final class VideoColorInfo implements Bundleable {

    public static final String KEY_SPACE = Integer.toString(0, 36);
    public static final String KEY_RANGE = Integer.toString(1, 36);
    public static final String KEY_TRANSFER = Integer.toString(2, 36);
    public static final String KEY_HDR_INFO = Integer.toString(3, 36);

    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;
    public final byte[] hdrStaticInfo;

    public VideoColorInfo(int colorSpace, int colorRange, int colorTransfer, byte[] hdrStaticInfo) {
        this.colorSpace = colorSpace;
        this.colorRange = colorRange;
        this.colorTransfer = colorTransfer;
        this.hdrStaticInfo = hdrStaticInfo;
    }

    /**
     * The colour space for an ISO/IEC 23091-2 colour-primaries code: 1 gives BT.709 (1), 9 BT.2020
     * (6), 4-7 BT.601 (2); -1 for any other.
     */
    public static int isoColorPrimariesToColorSpace(int isoColorPrimaries) {
        switch (isoColorPrimaries) {
            case 1:
                return 1;
            case 4:
            case 5:
            case 6:
            case 7:
                return 2;
            case 9:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * The colour transfer for an ISO/IEC 23091-2 transfer-characteristics code: 1, 6 and 7 give
     * SDR (3), 13 sRGB (2), 16 ST 2084 (6), 18 HLG (7); -1 for any other.
     */
    public static int isoTransferCharacteristicsToColorTransfer(int isoTransferCharacteristics) {
        switch (isoTransferCharacteristics) {
            case 1:
            case 6:
            case 7:
                return 3;
            case 13:
                return 2;
            case 16:
                return 6;
            case 18:
                return 7;
            default:
                return -1;
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_SPACE, colorSpace);
        bundle.putInt(KEY_RANGE, colorRange);
        bundle.putInt(KEY_TRANSFER, colorTransfer);
        bundle.putByteArray(KEY_HDR_INFO, hdrStaticInfo);
        return bundle;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VideoColorInfo)) {
            return false;
        }
        VideoColorInfo that = (VideoColorInfo) other;
        return colorSpace == that.colorSpace && colorRange == that.colorRange
                && colorTransfer == that.colorTransfer && Arrays.equals(hdrStaticInfo, that.hdrStaticInfo);
    }

    @Override
    public int hashCode() {
        return ((((527 + colorSpace) * 31 + colorRange) * 31 + colorTransfer) * 31) + Arrays.hashCode(hdrStaticInfo);
    }
}
