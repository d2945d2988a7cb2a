/*
 * Contract for a danmaku render backend; DanmakuOverlayView adds its view, refreshes it, and
 * pauses then releases it on replacement.
 */
package app.overlay;

import android.view.View;

import app.access.CastSessionOwner;

/**
 * Overlay 的渲染后端。
 */
public interface OverlayBackend {
    View getView();
    String getBackendName();
    void refresh();
    void addItem(CastSessionOwner item);
    void setTopPadding(int topPadding);
    void start();
    void pause();
    void release();
}
