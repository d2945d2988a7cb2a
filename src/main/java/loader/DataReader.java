package loader;

import java.io.IOException;

/** Something bytes are read from. */
public interface DataReader {

    /** Reads up to length bytes; the count read, or -1 at the end of input. */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
