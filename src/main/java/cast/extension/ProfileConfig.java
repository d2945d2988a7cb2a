/*
 * Immutable profile settings: a trimmed host, a normalized path and label, and a proxy list
 * deduplicated by name.
 */
package cast.extension;

import receiver.support.ReceiverSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class ProfileConfig {
    public static final ProfileConfig EMPTY = new ProfileConfig(false, false, "", "");

    public final boolean enabled, verified, secure;
    public final String host, path; public final List proxies; public final String label;

    public ProfileConfig(boolean enabled, boolean verified, String host, String label) {
        // The conditions test the empty literal, so this constructor always passes an empty path,
        // no proxies and secure set to false.
        this(enabled, verified, host, "",
                "".length() == 0 ? Collections.emptyList()
                        : Collections.singletonList(new SourceEntry("", -1)),
                "".length() > 0, label);
    }

    public ProfileConfig(boolean enabled, boolean verified, String host, String path, List proxies, boolean secure, String label) {
        this.enabled = enabled;
        this.verified = verified;
        // host must not be null; it is trimmed directly.
        this.host = host.trim();
        this.path = ReceiverSupport.normalize(path);
        this.secure = secure;
        final List sources;
        if (proxies == null || proxies.isEmpty()) {
            sources = Collections.emptyList();
        } else {
            // Deduplicates by name; a later entry replaces an earlier one in its original position.
            LinkedHashMap by = new LinkedHashMap();
            for (SourceEntry entry : (List<SourceEntry>) proxies) {
                // Null entries and entries with empty names are skipped. Example: a(1), b(2), a(3)
                // give a(3), b(2).
                if (entry != null && entry.name.length() > 0) by.put(entry.name, entry);
            }
            sources = Collections.unmodifiableList(new ArrayList(by.values()));
        }
        this.proxies = sources;
        this.label = ReceiverSupport.normalize(label);
    }
}
