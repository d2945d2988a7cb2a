package media.id3;

import app.media.MetadataEntry;

/** An ID3 frame, known by its four-character id. */
public abstract class Id3Frame implements MetadataEntry {

    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
