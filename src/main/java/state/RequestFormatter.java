package state;

/** One Access Link request against a registry handle, answering the native JSON response. */
public interface RequestFormatter {
    String format(long handle);
}
