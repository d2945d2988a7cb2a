package app.update;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Which hosts a managed HTTPS connection may reach, with which methods, and how many bytes a
 * response may carry. A host is allowed when it is in hosts or below one of the suffix domains.
 */
public final class HostPolicy {
    public final String name;
    public final Set<String> hosts;
    public final Set<String> suffixes;
    public final Set<String> methods;
    public final int maxBytes;

    public HostPolicy(String name, Set<String> hosts, Set<String> suffixes, Set<String> methods, int maxBytes) {
        this.name = name;
        this.hosts = Collections.unmodifiableSet(new LinkedHashSet<>(hosts));
        this.suffixes = Collections.unmodifiableSet(new LinkedHashSet<>(suffixes));
        this.methods = Collections.unmodifiableSet(new LinkedHashSet<>(methods));
        this.maxBytes = maxBytes;
    }

    public boolean allowsHost(String host) {
        if (host == null) return false;
        String value = host.toLowerCase(Locale.ROOT);
        if (hosts.contains(value)) return true;
        for (String suffix : suffixes) {
            if (value.endsWith("." + suffix)) return true;
        }
        return false;
    }

    public boolean allowsMethod(String method) {
        return method != null && methods.contains(method.toUpperCase(Locale.ROOT));
    }
}
