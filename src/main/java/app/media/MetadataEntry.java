package app.media;

import android.os.Parcelable;

import com.google.android.exoplayer2.Format;

import playback.events.ViewFactory;

/** One entry of a Metadata list (mdta, smta, slow-motion, motion-photo ...). */
public interface MetadataEntry extends Parcelable {
    /** Copies what this entry knows into the media metadata builder; most entries add nothing. */
    default void populateMediaMetadata(ViewFactory builder) {
    }

    /** Bytes of a metadata format wrapped in this entry, or null when it wraps none. */
    default byte[] getWrappedMetadataBytes() {
        return null;
    }

    /** Format of the wrapped metadata, or null when it wraps none. */
    default Format getWrappedMetadataFormat() {
        return null;
    }
}
