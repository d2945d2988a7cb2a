/*
 * Mutable per-card state that MessageOverlay keeps in its entries map: the card view, the stack
 * container holding it, the latest card data, whether it is fading out, and the pending auto-hide
 * task.
 */
package app.overlay;

import android.widget.LinearLayout;

import app.update.NotificationCardView;
import app.update.OverlayCard;

public final class ToastEntry
{
    public final NotificationCardView view;
    /**
     * Null when no auto-hide is scheduled; scheduleAutoHide, dismiss and removeEntry all reset it
     * after cancelling the task.
     */
    public DelayedHideTask pendingHide;
    
    public LinearLayout container;
    public OverlayCard item;
    
    public boolean hiding;
    
    public ToastEntry(final NotificationCardView view, final LinearLayout container, final OverlayCard item) {
        this.view = view;
        this.container = container;
        this.item = item;
    }
}
