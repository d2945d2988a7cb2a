/*
 * Holds a zero flags constant. Loading the class looks up the UTF-8 charset, which every Java
 * platform provides.
 */
package cast.extension;

import java.nio.charset.Charset;

public abstract class Utf8Constants {

    public static final int NO_FLAGS = 0;
    static {
        Charset.forName("UTF-8");
    }
}
