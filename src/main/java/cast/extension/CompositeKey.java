/*
 * Normalized device identity: endpoints sorted by interface name and address, trimmed identifiers,
 * and one combined key string.
 */
package cast.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CompositeKey {
    public static final CompositeKey EMPTY = new CompositeKey(Collections.emptyList(), "", "", "", -1, "");

    public final List sortedItems;
    public final String primary; public final String key;

    public CompositeKey(List endpoints, String mac, String serial, String hardware, int port, String iid) {
        // Sorting works on a copy, so the caller's list is not reordered. KeyComparator kind 0
        // casts to LocalInterface, so every element must be one.
        List items = endpoints == null ? Collections.emptyList() : new ArrayList(endpoints);
        Collections.sort(items, new KeyComparator(0));
        this.sortedItems = Collections.unmodifiableList(items);
        this.primary = trimToEmpty(mac);
        String ser = trimToEmpty(serial);
        String hw = trimToEmpty(hardware);
        // Example: iid "i", hardware "h", serial "s", mac "aa" and port 80 give "i|h|s|aa/80". A
        // blank mac gives "" whatever the other values are.
        String iidNorm = trimToEmpty(iid);
        // Empty when there is no primary identifier.
        this.key = primary.length() == 0 ? "" : iidNorm + "|" + hw + "|" + ser + "|" + primary + "/" + port;
    }

    /** Returns "name@address", or an empty string for null. */
    public static String keyOf(LocalInterface nic) {
        if (nic == null) return "";
        String name = trimToEmpty(nic.getInterfaceName());
        String address = trimToEmpty(nic.address.getHostAddress());
        // An interface with a blank name gives "@" followed by the address.
        return name + '@' + address;
    }

    public static String trimToEmpty(String s) { return s == null ? "" : s.trim(); }

}
