package cast.extension;

import app.capability.WindowState;

/**
 * Creates the window state that presents the given frame source.
 */
interface FrameSourceFactory { WindowState createSource(FrameSource group); }
