/*
 * An immutable holder for one track group's id, track indices, width, height, bitrate and two more
 * integers. The constructor stores trackGroupIndex in sampleCount and rendererType in
 * channelCount, and keeps the caller's trackIndices array itself.
 */
package cast.sort;

public final class TrackGroupInfo {
    public final int bitrate;
    public final int channelCount;
    public final int groupId;
    public final int height;
    public final int sampleCount;
    public final int[] trackIndices;
    public final int width;

    public TrackGroupInfo(int groupId, int trackGroupIndex, int[] trackIndices, int width, int height, int bitrate, int rendererType) {
        this.groupId = groupId;
        this.trackIndices = trackIndices;
        this.sampleCount = trackGroupIndex;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = rendererType;
    }
}
