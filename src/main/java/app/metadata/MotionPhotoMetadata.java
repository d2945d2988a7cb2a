/*
 * Holds five long values: the photo part's start position, size and presentation timestamp in
 * microseconds, and the video part's start position and size. It adds nothing to the metadata
 * builder and wraps no other metadata. All five values take part in equals, hashCode and toString.
 * They are written to a Parcel in declaration order, and the Parcel constructor reads them back in
 * that same order.
 */
package app.metadata;

import app.cache.media.ParcelCreatorFactory;

import playback.events.ViewFactory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

import player.legacy.LegacyPlayerUtils;

import app.media.MetadataEntry;

public final class MotionPhotoMetadata implements MetadataEntry {

    public final long photoStartPosition;
    public final long photoSize;
    public final long photoPresentationTimestampUs;
    public final long videoStartPosition;
    public final long videoSize;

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

    public MotionPhotoMetadata(long photoStartPosition, long photoSize, long photoPresentationTimestampUs, long videoStartPosition, long videoSize) {
        this.photoStartPosition = photoStartPosition;
        this.photoSize = photoSize;
        this.photoPresentationTimestampUs = photoPresentationTimestampUs;
        this.videoStartPosition = videoStartPosition;
        this.videoSize = videoSize;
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
        if (obj == null || MotionPhotoMetadata.class != obj.getClass()) {
            return false;
        }
        MotionPhotoMetadata motionPhotoMetadata = (MotionPhotoMetadata) obj;
        // The exact class must match and all five longs must be equal; no tolerance is applied to
        // the timestamp.
        return this.photoStartPosition == motionPhotoMetadata.photoStartPosition && this.photoSize == motionPhotoMetadata.photoSize && this.photoPresentationTimestampUs == motionPhotoMetadata.photoPresentationTimestampUs && this.videoStartPosition == motionPhotoMetadata.videoStartPosition && this.videoSize == motionPhotoMetadata.videoSize;
    }

    @Override
    public final int hashCode() {
        // The same 31-based fold as the other entries, seeded at 527, with each long reduced to an
        // int by LegacyPlayerUtils.hashLong. photoStartPosition is the innermost term and
        // videoSize the outermost, so the fields enter in declaration order.
        return LegacyPlayerUtils.hashLong(this.videoSize) + ((LegacyPlayerUtils.hashLong(this.videoStartPosition) + ((LegacyPlayerUtils.hashLong(this.photoPresentationTimestampUs) + ((LegacyPlayerUtils.hashLong(this.photoSize) + ((LegacyPlayerUtils.hashLong(this.photoStartPosition) + 527) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Motion photo metadata: photoStartPosition=" + this.photoStartPosition + ", photoSize=" + this.photoSize + ", photoPresentationTimestampUs=" + this.photoPresentationTimestampUs + ", videoStartPosition=" + this.videoStartPosition + ", videoSize=" + this.videoSize;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Five longs in declaration order. Reordering these writes without changing the
        // constructor below would swap values silently, because every field has the same type.
        parcel.writeLong(this.photoStartPosition);
        parcel.writeLong(this.photoSize);
        parcel.writeLong(this.photoPresentationTimestampUs);
        parcel.writeLong(this.videoStartPosition);
        parcel.writeLong(this.videoSize);
    }

    public static final Parcelable.Creator<MotionPhotoMetadata> CREATOR = new ParcelCreatorFactory(25);

    /**
     * Must read in the same order that writeToParcel writes.
     */
    public MotionPhotoMetadata(Parcel parcel) {
        this.photoStartPosition = parcel.readLong();
        this.photoSize = parcel.readLong();
        this.photoPresentationTimestampUs = parcel.readLong();
        this.videoStartPosition = parcel.readLong();
        this.videoSize = parcel.readLong();
    }
}
