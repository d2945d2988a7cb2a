package common;

/**
 * A kinded result value; kind 21 is the "done" result that BatchUploadTask returns on every path.
 */
public final class InetRange {
    public final int kind;

    public InetRange(int kind) {
        this.kind = kind;
    }
}
