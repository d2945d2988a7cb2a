/*
 * Single-method factory that turns an ImageGroup into a WindowState source.
 */
package cast.extension;

import app.capability.WindowState;

public interface FrameSourceFactory { WindowState createSource(ImageGroup group); }
