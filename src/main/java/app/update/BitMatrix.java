package app.update;

/**
 * A square of QR modules (kind 0): modules holds the dark/light value, reserved the function
 * patterns that data placement and masking skip.
 */
public final class BitMatrix {
    public final int kind;
    public Object modules;
    public Object reserved;

    public BitMatrix(int size) {
        this.kind = 0;
        this.modules = new boolean[size][size];
        this.reserved = new boolean[size][size];
    }

    /** Sets a function-pattern module and marks it reserved; (x, y) is column and row. */
    public static void setModule(BitMatrix matrix, int x, int y, boolean dark) {
        ((boolean[][]) matrix.modules)[y][x] = dark;
        ((boolean[][]) matrix.reserved)[y][x] = true;
    }
}
