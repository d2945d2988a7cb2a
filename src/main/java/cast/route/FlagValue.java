/*
 * A named on/off value that, when asked for a frame source, selects the window matching its name
 * and flag on the given image group. The no-argument constructor leaves the name null and the flag
 * false.
 */
package cast.route;

import cast.extension.FrameSourceFactory;
import cast.extension.ImageGroup;
import app.capability.WindowState;

public final class FlagValue implements FrameSourceFactory {
    public String name;
    public boolean enabled;

    public FlagValue() {
    }

    public FlagValue(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public FlagValue(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * Always yields a disabled value, for example named("x") gives name "x" with enabled false.
     */
    public static FlagValue named(String name) {
        return new FlagValue(false, name);
    }

    /**
     * Passes the stored name and flag unchanged to setSelectedWindow and returns whatever the
     * group returns.
     */
    @Override
    public WindowState createSource(ImageGroup visible) {
        return visible.setSelectedWindow(name, enabled);
    }
}
