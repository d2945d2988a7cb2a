package app.update;

/**
 * One QR version of the byte-mode table (error correction level L): its number (kind), data
 * codewords (count), error correction codewords per block (size), data codewords of each block
 * (values), alignment pattern centres (names) and module count per side (code).
 */
public final class QrCodeVersionModulePriority {
    public final int kind;
    public final int count;
    public final int size;
    public final int[] values;
    public final int[] names;
    public final int code;

    public QrCodeVersionModulePriority(int kind, int count, int size, int[] values, int[] names) {
        this.kind = kind;
        this.count = count;
        this.size = size;
        this.values = values;
        this.names = names;
        this.code = 17 + 4 * kind;
    }
}
