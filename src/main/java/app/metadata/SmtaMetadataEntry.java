/*
 * Holds a capture frame rate and a temporal layer count as a MetadataEntry and Parcelable, and
 * adds nothing to the metadata builder. Both values take part in equals, hashCode and toString.
 * writeToParcel writes the float and then the int, and the Parcel constructor reads them back in
 * that same order.
 */
package app.metadata;

import app.cache.media.ParcelCreatorFactory;

import playback.events.ViewFactory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

import app.media.MetadataEntry;

public final class SmtaMetadataEntry implements MetadataEntry {

    public final float captureFrameRate;

    public final int svcTemporalLayerCount;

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

    public SmtaMetadataEntry(float captureFrameRate, int svcTemporalLayerCount) {
        this.captureFrameRate = captureFrameRate;
        this.svcTemporalLayerCount = svcTemporalLayerCount;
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
        if (obj == null || SmtaMetadataEntry.class != obj.getClass()) {
            return false;
        }
        SmtaMetadataEntry smtaMetadataEntry = (SmtaMetadataEntry) obj;
        // The float is compared with ==, so two separate entries whose rate is NaN are never
        // equal, while 0.0f and -0.0f compare equal.
        return this.captureFrameRate == smtaMetadataEntry.captureFrameRate && this.svcTemporalLayerCount == smtaMetadataEntry.svcTemporalLayerCount;
    }

    @Override
    public final int hashCode() {
        // Seeded at 527 and multiplied by 31; for example, rate 0.0f and count 2 give (0 + 527) *
        // 31 + 2 = 16339.
        return (Float.valueOf(this.captureFrameRate).hashCode() + 527) * 31 + this.svcTemporalLayerCount;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("smta: captureFrameRate=");
        sb.append(this.captureFrameRate);
        sb.append(", svcTemporalLayerCount=");
        sb.append(this.svcTemporalLayerCount);
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Float first, then int; the Parcel constructor below relies on this order.
        parcel.writeFloat(this.captureFrameRate);
        parcel.writeInt(this.svcTemporalLayerCount);
    }

    public static final Parcelable.Creator<SmtaMetadataEntry> CREATOR = new ParcelCreatorFactory(28);

    public SmtaMetadataEntry(Parcel parcel) {
        this.captureFrameRate = parcel.readFloat();
        this.svcTemporalLayerCount = parcel.readInt();
    }
}
