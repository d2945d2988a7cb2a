package app.style;

import Z0.M_2;

import java.util.regex.Pattern;

public final class ListStyle {
    public static final Pattern whitespace = Pattern.compile("\\s+");
    public static final M_2 autoNone = M_2.i(2, "auto", "none");
    public static final M_2 markerShapes =
            M_2.i(3, "dot", "sesame", "circle");
    public static final M_2 markerFill =
            M_2.i(2, "filled", "open");
    public static final M_2 markerPlacement =
            M_2.i(3, "after", "before", "outside");
    public final int level;

    public ListStyle(int count,
            int first,
            int step) {
        this.level = count;
    }
}
