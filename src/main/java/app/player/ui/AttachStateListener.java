/*
 * Dispatches view attach and detach callbacks by an integer kind fixed at construction, casting
 * the untyped target to the type that kind expects. A target of the wrong type for its kind fails
 * with ClassCastException when the callback runs.
 */
package app.player.ui;

import android.os.Handler;
import android.view.View;

import app.playback.ComponentHolder;
import app.view.AttachableView;

/**
 * kind 0 re-posts the holder's hide task on detach. Any other kind starts the AttachableView on attach.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public AttachStateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void handleAttached(View view) {
    }

    private void handleDetached(View view) {
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        switch (kind) {
            case 0:
                break;
            default:
                AttachableView av = (AttachableView) target;
                AttachStateListener l = av.attachListener;
                // The view's stored listener is unregistered and cleared before start(), so that
                // listener does not fire again on later attaches of the same view.
                if (l != null) {
                    av.removeOnAttachStateChangeListener(l);
                    av.attachListener = null;
                }
                av.start();
                break;
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        switch (kind) {
            case 0:
                ComponentHolder ch = (ComponentHolder) target;
                Handler handler = (Handler) ch.owner;
                Runnable task = (Runnable) ch.source;
                // Removing every queued copy and then posting once leaves a single pending copy,
                // and a delayed schedule is replaced by a run as soon as the handler reaches it.
                handler.removeCallbacks(task);
                ((Handler) ch.owner).post(task);
                break;
            default:
                break;
        }
    }
}
