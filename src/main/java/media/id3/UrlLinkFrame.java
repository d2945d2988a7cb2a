/*
 * ID3 URL link frame carrying a caller-chosen frame id, an optional description and a URL;
 * equality and hashing cover all three, and the Parcel form writes id, description and url in that
 * order.
 */
package media.id3;

import app.cache.media.ParcelCreatorFactory;

import app.castplayer.Util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * URL link frame.
 */
public final class UrlLinkFrame extends Id3Frame {

    public final String description;
    public final String url;

    public UrlLinkFrame(String id, String description, String url) {
        super(id);
        this.description = description;
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UrlLinkFrame other = (UrlLinkFrame) obj;
        return id.equals(other.id)
                && Util.areEqual(description, other.description)
                && Util.areEqual(url, other.url);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Called on id without a null check, here and in equals, so frames need a non-null id.
        result = 31 * result + id.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The description is left out of the printed form.
        return id + ": url=" + url;
    }

    // Parcelable implementation.

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(url);
    }

    public static final Parcelable.Creator<UrlLinkFrame> CREATOR = new ParcelCreatorFactory(23);

    public UrlLinkFrame(Parcel in) {
        // Id is read first because it must reach the superclass constructor before the other
        // fields; the order mirrors writeToParcel.
        super(in.readString());
        description = in.readString();
        url = in.readString();
    }
}
