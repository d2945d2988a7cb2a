package cast.extension;

import app.capability.MediaType;

/**
 * The MIME type and media type that a URI's scheme or extension suggests before any probe; an
 * empty MIME type and a null type mean no suggestion.
 */
public final class MediaHint {
    public final Object mime;
    public final Object type;
    public final boolean probed;

    public MediaHint(String mime, MediaType type, boolean probed) {
        this.mime = mime == null ? "" : mime;
        this.type = type;
        this.probed = probed;
    }
}
