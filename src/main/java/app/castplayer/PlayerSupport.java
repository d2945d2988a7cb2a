package app.castplayer;

import android.net.Uri;

/** URI helpers of the player. */
public final class PlayerSupport {

    private PlayerSupport() {
    }

    /** reference resolved against baseUri (RFC 3986); an absolute reference stands as it is. */
    public static Uri resolveToUri(String baseUri, String reference) {
        String base = baseUri == null ? "" : baseUri;
        String ref = reference == null ? "" : reference;
        return Uri.parse(base.isEmpty() ? ref : java.net.URI.create(base).resolve(ref).toString());
    }
}
