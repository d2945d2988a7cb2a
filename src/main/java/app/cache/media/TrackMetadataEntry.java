package app.cache.media;

import android.os.Parcel;

import app.media.MetadataEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The HLS playlist facts about one track: its rendition group id and name, and the variants
 * (as their attribute strings) that reference it. An empty variant list means the track is not
 * part of a variant stream.
 */
public final class TrackMetadataEntry implements MetadataEntry {

    public final String groupId;

    public final String name;

    public final List<String> variantInfos;

    public TrackMetadataEntry(String groupId, String name, List<String> variantInfos) {
        this.groupId = groupId;
        this.name = name;
        this.variantInfos = Collections.unmodifiableList(new ArrayList<>(variantInfos));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(name);
        dest.writeStringList(variantInfos);
    }
}
