package cast.extension;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

public final class SourceEntry {
    public final String name; public final int rank;
    /**
     * The name is normalized here. ProfileConfig drops entries whose normalized name is empty.
     */
    public SourceEntry(String name, int rank) { this.name = CastReceiverSupport.normalize(name); this.rank = rank; }
}
