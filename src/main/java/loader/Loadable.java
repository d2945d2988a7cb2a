/*
 * Declares a unit of work that can be loaded, possibly throwing IOException, and can be cancelled.
 */
package loader;

import java.io.IOException;

public interface Loadable {
    void cancelLoad();

    void load() throws IOException;
}
