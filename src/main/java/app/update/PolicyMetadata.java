/*
 * Immutable descriptor of one policy document. Null strings become empty and the other strings are
 * trimmed. Tags are copied into an unmodifiable set, so later changes to the caller's set do not
 * show here.
 */
package app.update;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PolicyMetadata {
    public final String id;
    public final int version;
    public final String title;
    public final String url;
    public final String locale;
    public final boolean required;
    public final Set tags;

    public PolicyMetadata(String id, int version, String title, String url, String locale, boolean required, HashSet tags) {
        this.id = id == null ? "" : id.trim();
        this.version = version;
        this.title = title == null ? "" : title.trim();
        this.url = url == null ? "" : url.trim();
        this.locale = locale == null ? "" : locale.trim();
        this.required = required;
        // Copies the set before wrapping it. A null tags argument throws NullPointerException from
        // the HashSet constructor.
        this.tags = Collections.unmodifiableSet(new HashSet(tags));
    }
}
