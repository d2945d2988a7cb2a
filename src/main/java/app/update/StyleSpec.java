/*
 * Holds immutable style parameters, and derives code from kind when it is constructed.
 */
package app.update;

public final class StyleSpec {
    public final int kind;
    public final int code;
    public final int count;
    public final int size;
    public final int[] values;
    public final int[] names;

    public StyleSpec(int kind, int count, int size, int[] values, int[] names) {
        this.kind = kind;
        // For example, kind 2 gives code 25.
        this.code = kind * 4 + 17;
        this.count = count;
        this.size = size;
        this.values = values;
        this.names = names;
    }
}
