/*
 * A list of slow-motion segments, checked at construction so that each segment starts no earlier
 * than the previous one ends. This means the list must already be sorted by time and must not
 * overlap. equals, hashCode and toString all delegate to the list, and writeToParcel writes it
 * with writeList.
 */
package app.metadata;

import app.cache.media.ParcelCreatorFactory;

import app.castplayer.Assertions;

import playback.events.ViewFactory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;

import app.media.MetadataEntry;

public final class SlowMotionData implements MetadataEntry {
    /**
     * The caller's list itself is stored, not a copy, so the overlap check applies only to its
     * contents at construction time.
     */
    public final ArrayList segments;

    @Override
    public final void populateMediaMetadata(ViewFactory builder) {
    }

    @Override
    public final byte[] getWrappedMetadataBytes() {
        return null;
    }

    @Override
    public final Format getWrappedMetadataFormat() {
        return null;
    }

    public SlowMotionData(ArrayList segmentList) {
        this.segments = segmentList;
        // Segments must not overlap: each one has to start at or after the previous end.
        boolean overlapping = false;
        // An empty list passes the check. For example, [0,1000] then [1000,2000] passes because
        // 1000 is not below 1000. [0,1000] then [500,1500] fails, and so does an out-of-order list
        // such as [1000,2000] then [0,500].
        if (!segmentList.isEmpty()) {
            // Every element must be a SlowMotionSegment, or this cast throws ClassCastException.
            long previousEnd = ((SlowMotionSegment) segmentList.get(0)).endTimeMs;
            int index = 1;
            while (true) {
                if (index >= segmentList.size()) {
                    break;
                } else if (((SlowMotionSegment) segmentList.get(index)).startTimeMs < previousEnd) {
                    overlapping = true;
                    break;
                } else {
                    previousEnd = ((SlowMotionSegment) segmentList.get(index)).endTimeMs;
                    index++;
                }
            }
        }
        // Fails via Assertions.checkArgument when any segment starts before the previous one ends.
        Assertions.checkArgument(!overlapping);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SlowMotionData.class != obj.getClass()) {
            return false;
        }
        return this.segments.equals(((SlowMotionData) obj).segments);
    }

    @Override
    public final int hashCode() {
        return this.segments.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SlowMotion: segments=");
        sb.append(this.segments);
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // writeList writes each element in turn; every element is a Parcelable SlowMotionSegment.
        parcel.writeList(this.segments);
    }

    public static final Parcelable.Creator<SlowMotionData> CREATOR = new ParcelCreatorFactory(26);
}
