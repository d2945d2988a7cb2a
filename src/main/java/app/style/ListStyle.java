/*
 * Holds constants shared by list-style handling: a compiled whitespace pattern and fixed immutable
 * sets of accepted keywords for auto/none values, marker shapes, marker fill and marker placement.
 * It also keeps one per-instance level value.
 */
package app.style;

import com.google.common.collect.ImmutableSet;

import java.util.regex.Pattern;

public final class ListStyle {
    public static final Pattern whitespace = Pattern.compile("\\s+");
    public static final ImmutableSet<String> autoNone = ImmutableSet.of("auto", "none");
    public static final ImmutableSet<String> markerShapes =
            ImmutableSet.of("dot", "sesame", "circle");
    public static final ImmutableSet<String> markerFill =
            ImmutableSet.of("filled", "open");
    public static final ImmutableSet<String> markerPlacement =
            ImmutableSet.of("after", "before", "outside");
    public final int level;

    public ListStyle(int count,
            int first,
            int step) {
        // level takes the count argument; first and step are accepted but not stored.
        this.level = count;
    }
}
