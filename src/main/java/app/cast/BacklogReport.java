/*
 * Immutable result of a backlog query. It holds the returned samples, a width and height, a label,
 * a start and end sequence, completeness and truncation flags, and the first and last timestamps.
 * The constructor copies the sample list, so later changes to the caller's list do not show
 * through.
 */
package app.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Backlog query result; {@link #samples} is an unmodifiable copy.
 */
public final class BacklogReport {
    public final List samples;
    public final int width;
    public final int height;
    public final String label;
    public final long startSeq;
    public final long endSeq;
    public final boolean complete;
    public final boolean truncated;
    public final long firstTs;
    public final long lastTs;

    public BacklogReport(final java.util.ArrayList samples, final int width,
                         final int height, final java.lang.String label,
                         final long startSeq, final long endSeq,
                         final boolean complete, final boolean truncated,
                         final long firstTs, final long lastTs) {
        // A null list becomes an empty list. Otherwise the elements are copied into a new
        // ArrayList before being wrapped, so the wrapped list is read-only.
        this.samples = Collections.unmodifiableList(samples == null
                ? new ArrayList<>() : new ArrayList<>(samples));
        this.width = width;
        this.height = height;
        // A null label is stored as the empty string, so readers never see null here.
        this.label = label == null ? "" : label;
        this.startSeq = startSeq;
        this.endSeq = endSeq;
        this.complete = complete;
        this.truncated = truncated;
        this.firstTs = firstTs;
        this.lastTs = lastTs;
    }
}
