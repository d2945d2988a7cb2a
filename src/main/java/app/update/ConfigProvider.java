package app.update;

import app.cast.dispatch.CanvasState;

/** What the short-link and update code read from the settings store: the accepted legal revision and the cached update manifest. */
public interface ConfigProvider {
    String getAcceptedRevision();

    CanvasState getSettings();
}
