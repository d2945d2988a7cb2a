package media.sampletable;

import com.google.android.exoplayer2.Format;

/** A track of a fragmented MP4 file: its format and the encryption box of each sample description. */
public final class TrackDescription {

    public final Format format;

    /** Indexed by sample description index; an entry is null for a clear description. */
    public final ConnectThread[] sampleDescriptionEncryptionBoxes;

    public TrackDescription(Format format, ConnectThread[] sampleDescriptionEncryptionBoxes) {
        this.format = format;
        this.sampleDescriptionEncryptionBoxes = sampleDescriptionEncryptionBoxes;
    }
}
