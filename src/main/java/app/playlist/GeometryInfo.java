package app.playlist;

import android.net.Uri;

/** One variant stream of a master playlist. */
public final class GeometryInfo {
    public final Uri uri;

    public GeometryInfo(Uri uri) {
        this.uri = uri;
    }
}
