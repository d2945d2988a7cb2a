/*
 * Declares how a stream, read through a SpecLoader, becomes a parsed object for a URI.
 */
package loader;

import android.net.Uri;

import java.io.IOException;

public interface Parser {
    Object parse(Uri uri, SpecLoader dataInputStream) throws IOException;
}
