package app.task;

import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Arrays;

import playback.events.FormatBuilder;

/**
 * A group of tracks that carry the same content in different formats (ExoPlayer's TrackGroup):
 * its id and formats. It travels in a Bundle as the id and one Bundle per format.
 */
public final class TrackGroupInfo implements Bundleable {
    public static final Bundleable.Creator CREATOR = TrackGroupInfo::fromBundle;

    public final String id;
    public final int length;
    public final Format[] formats;

    public TrackGroupInfo(String id, Format... formats) {
        if (formats.length == 0) {
            throw new IllegalArgumentException("A track group needs at least one format");
        }
        this.id = id == null ? "" : id;
        this.formats = formats;
        this.length = formats.length;
    }

    /** The index of the format (by identity), or -1. */
    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (format == formats[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        ArrayList<Bundle> list = new ArrayList<>(formats.length);
        for (Format format : formats) {
            Bundle item = new Bundle();
            item.putString("sampleMimeType", format.sampleMimeType);
            item.putString("codecs", format.codecs);
            item.putString("language", format.language);
            item.putInt("averageBitrate", format.averageBitrate);
            item.putInt("peakBitrate", format.peakBitrate);
            item.putInt("maxInputSize", format.maxInputSize);
            item.putInt("channelCount", format.channelCount);
            item.putInt("sampleRate", format.sampleRate);
            item.putInt("pcmEncoding", format.pcmEncoding);
            item.putLong("subsampleOffsetUs", format.subsampleOffsetUs);
            list.add(item);
        }
        bundle.putParcelableArrayList("formats", list);
        return bundle;
    }

    public static TrackGroupInfo fromBundle(Bundle bundle) {
        ArrayList<Bundle> list = bundle.getParcelableArrayList("formats");
        Format[] formats = new Format[list == null ? 0 : list.size()];
        for (int i = 0; i < formats.length; i++) {
            Bundle item = list.get(i);
            FormatBuilder builder = new FormatBuilder();
            builder.sampleMimeType = item.getString("sampleMimeType");
            builder.codecs = item.getString("codecs");
            builder.language = item.getString("language");
            builder.averageBitrate = item.getInt("averageBitrate", -1);
            builder.peakBitrate = item.getInt("peakBitrate", -1);
            builder.maxInputSize = item.getInt("maxInputSize", -1);
            builder.channelCount = item.getInt("channelCount", -1);
            builder.sampleRate = item.getInt("sampleRate", -1);
            builder.pcmEncoding = item.getInt("pcmEncoding", -1);
            builder.subsampleOffsetUs = item.getLong("subsampleOffsetUs", Long.MAX_VALUE);
            formats[i] = new Format(builder);
        }
        return new TrackGroupInfo(bundle.getString("id", ""), formats);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackGroupInfo)) {
            return false;
        }
        TrackGroupInfo group = (TrackGroupInfo) other;
        return id.equals(group.id) && Arrays.equals(formats, group.formats);
    }

    @Override
    public int hashCode() {
        return (527 + id.hashCode()) * 31 + Arrays.hashCode(formats);
    }
}
