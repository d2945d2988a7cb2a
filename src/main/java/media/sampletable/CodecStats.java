package media.sampletable;

import app.castplayer.ByteHolder;

/**
 * The state of one fragment of a fragmented MP4 track: its default sample values (header), its
 * runs, decode time and encryption data.
 */
public final class CodecStats {

    public MediaProgress header;

    public int trackRunCount;

    /** The number of samples in each run. */
    public int[] trunLength = new int[0];

    public long nextFragmentDecodeTime;

    public boolean nextFragmentDecodeTimeIncludesMoov;

    public boolean definesEncryptionData;

    public boolean sampleEncryptionDataNeedsFill;

    public final ByteHolder sampleEncryptionData = new ByteHolder();

    public boolean[] sampleHasSubsampleEncryptionTable = new boolean[0];

    /** The fragment's own encryption box, which takes precedence over the track's; null when none. */
    public ConnectThread trackEncryptionBox;
}
