package source;

/**
 * The stream metadata (ICY headers) that a progressive source reported before its seek map
 * arrived. While it is pending the source cannot seek; only its presence is read.
 */
public final class SourceInfo {
    public final String name;
    public final int bitrate;

    public SourceInfo(String name, int bitrate) {
        this.name = name;
        this.bitrate = bitrate;
    }
}
