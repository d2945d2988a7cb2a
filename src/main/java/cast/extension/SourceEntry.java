/*
 * Named source with a rank. The name is normalized on construction, and ProfileConfig drops
 * entries whose normalized name is empty.
 */
package cast.extension;

import receiver.support.ReceiverSupport;

public final class SourceEntry {
    public final String name; public final int rank;
    public SourceEntry(String name, int rank) { this.name = ReceiverSupport.normalize(name); this.rank = rank; }
}
