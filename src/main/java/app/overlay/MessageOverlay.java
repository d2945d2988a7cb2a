/*
 * A full-screen FrameLayout that shows notification cards in six vertical stacks, three anchored
 * at the top and three at the bottom, each found by its anchor name. Each card is tracked in
 * entries by message id as a ToastEntry. showCard either adds a new card or rebinds an existing
 * one, and then schedules an auto-hide on the main-looper handler. When the DelayedHideTask runs,
 * it calls dismiss, which fades the view out over one second and then runs a TaskRunner built with
 * the overlay and the entry. clearAll and removeEntry take views out immediately, and detaching
 * from the window clears everything. The map and views are touched without locking, so callers use
 * runOnMainThread to get onto the main thread.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.cast.TaskRunner;
import app.update.NotificationCardView;
import app.update.OverlayCard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MessageOverlay extends FrameLayout
{
    /**
     * Auto-hide tasks are posted on this handler, so removeCallbacksAndMessages(null) cancels
     * every pending hide at once.
     */
    public final Handler handler;
    /**
     * Maps each anchor name to its vertical LinearLayout; the map is filled only in the
     * constructor, and showCard ignores cards whose anchor is not one of the six keys.
     */
    public final HashMap positionLayouts;
    /**
     * Maps message ids to ToastEntry objects; an entry stays here while it fades out, with hiding
     * set, until it is removed.
     */
    public final HashMap entries;
    
    public MessageOverlay(final Context context) {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.entries = new HashMap();
        this.positionLayouts = new HashMap();
        this.addPositionLayout(context, "topLeft", Gravity.TOP | Gravity.LEFT);
        this.addPositionLayout(context, "topRight", Gravity.TOP | Gravity.RIGHT);
        this.addPositionLayout(context, "topCenter", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.addPositionLayout(context, "bottomLeft", Gravity.BOTTOM | Gravity.LEFT);
        this.addPositionLayout(context, "bottomRight", Gravity.BOTTOM | Gravity.RIGHT);
        this.addPositionLayout(context, "bottomCenter", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    // Starts fading out the entry for the given key, unless it is missing or already hiding
    public static void dismiss(final MessageOverlay overlay, final String s) {
        final ToastEntry toastEntry = (ToastEntry) overlay.entries.get(s);
        if (toastEntry == null || toastEntry.hiding) {
            return;
        }
        // The flag is set before anything else, so repeated dismiss calls, showCard, countActive
        // and countByKey all treat the entry as leaving.
        toastEntry.hiding = true;
        // Cancels the pending auto-hide so it cannot call dismiss again after this dismissal.
        if (toastEntry.pendingHide != null) {
            overlay.handler.removeCallbacks(toastEntry.pendingHide);
            toastEntry.pendingHide = null;
        }
        toastEntry.view.animate().alpha(0.0f).setDuration(1000L).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(new TaskRunner(overlay, toastEntry, 13)).start();
    }
    
    public final int countByKey(final String s) {
        int n = 0;
        for (final Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
            final ToastEntry value = (ToastEntry) entry.getValue();
            // Counts only entries that are not hiding at that anchor; the key s may be null, but
            // each entry's anchor must not be.
            if (!value.hiding && value.item.anchor.equals(s)) {
                ++n;
            }
        }
        return n;
    }
    
    public final void addPositionLayout(final Context context, final String key, final int gravity) {
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // A 16dp margin goes on every side, and bottom stacks get an extra 88dp below. At density
        // 2.0 that is 32px + 176px = 208px.
        final int dpToPx = this.dpToPx(16);
        layoutParams.leftMargin = dpToPx;
        layoutParams.rightMargin = dpToPx;
        layoutParams.topMargin = dpToPx;
        int dpToPx2 = dpToPx;
        if ("bottomLeft".equals(key) || "bottomRight".equals(key) || "bottomCenter".equals(key)) {
            dpToPx2 = dpToPx + dpToPx(88);
        }
        layoutParams.bottomMargin = dpToPx2;
        this.addView(linearLayout, layoutParams);
        this.positionLayouts.put(key, linearLayout);
    }

    // Add view into container respecting bottom-anchoring logic
    public final void addEntryView(LinearLayout ll, NotificationCardView view, String position) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Puts an 8dp gap above each card in its stack.
        lp.topMargin = dpToPx(8);

        boolean isBottomAnchored = "bottomLeft".equals(position) || "bottomRight".equals(position)
                || "bottomCenter".equals(position);

        if (isBottomAnchored) {
            // Insert at index 0 so newer entries appear above older ones
            ll.addView(view, 0, lp);
        } else {
            ll.addView(view, lp);
        }
    }

    // Cancel all animations and pending callbacks, remove all views and clear the entry map
    public final void clearAll() {
        for (Map.Entry e : (Set<Map.Entry>) entries.entrySet()) {
            ToastEntry entry = (ToastEntry) e.getValue();
            // Cancelling the animation skips its end action, because ViewPropertyAnimator runs end
            // actions only when an animation finishes normally.
            entry.view.animate().cancel();
            entry.container.removeView(entry.view);
        }
        entries.clear();
        // Also drops every pending auto-hide task posted on the handler.
        handler.removeCallbacksAndMessages(null);
    }

    // Remove an entry from tracking and from the view hierarchy
    public final void removeEntry(final String messageId, final ToastEntry entry) {
        // Removes the mapping only if it still points to this entry, so a newer entry under the
        // same id is kept.
        if (entries.get(messageId) == entry) entries.remove(messageId);
        if (entry.pendingHide != null) { handler.removeCallbacks(entry.pendingHide); entry.pendingHide = null; }
        entry.view.animate().cancel();
        entry.container.removeView(entry.view);
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 16dp at density 1.5 gives 24.5, which becomes
        // 24.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    
    public final void scheduleAutoHide(final ToastEntry toastEntry) {
        if (toastEntry.pendingHide != null) {
            this.handler.removeCallbacks(toastEntry.pendingHide);
            toastEntry.pendingHide = null;
        }
        final long displayMillis = toastEntry.item.displayMillis;
        // A display time of zero or less means the card stays until it is dismissed or cleared.
        if (displayMillis <= 0L) {
            return;
        }
        // Any earlier task was cancelled above, so each entry has at most one timer; mode 1
        // reaches the same dismiss call as mode 0.
        final DelayedHideTask pendingHide = new DelayedHideTask(this, toastEntry.item.messageId, 1);
        toastEntry.pendingHide = pendingHide;
        this.handler.postDelayed(pendingHide, displayMillis);
    }
    
    /**
     * Main thread: shows a card in the container of its anchor, or rebinds the card already shown
     * under the same message id; either way its auto-hide starts again.
     */
    public final void showCard(final OverlayCard card) {
        final ToastEntry current = (ToastEntry) this.entries.get(card.messageId);
        // A visible card with the same id is updated in place and its timer restarts; it stays in
        // its current container even if the new card names a different anchor.
        if (current != null && !current.hiding) {
            current.item = card;
            current.view.bind(card);
            this.scheduleAutoHide(current);
            return;
        }
        // A card that is still fading is removed at once, cutting its fade short, and a fresh view
        // is built in its place.
        if (current != null) {
            this.removeEntry(card.messageId, current);
        }
        final LinearLayout container = (LinearLayout) this.positionLayouts.get(card.anchor);
        // An unknown anchor drops the card; any old fading entry for that id has already been
        // removed above.
        if (container == null) {
            return;
        }
        final NotificationCardView view = new NotificationCardView(this.getContext());
        view.bind(card);
        final ToastEntry entry = new ToastEntry(view, container, card);
        this.entries.put(card.messageId, entry);
        this.addEntryView(container, view, (String) card.anchor);
        this.scheduleAutoHide(entry);
    }

    public final void runOnMainThread(final Runnable runnable) {
        // Runs immediately when already on the main thread, and otherwise posts to the main-looper
        // handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            this.handler.post(runnable);
        }
    }
    
    public final int countActive() {
        Iterator<Map.Entry> iterator = ((Set<Map.Entry>) this.entries.entrySet()).iterator();
        int n = 0;
        while (iterator.hasNext()) {
            if (!((ToastEntry) iterator.next().getValue()).hiding) {
                ++n;
            }
        }
        return n;
    }
    
    @Override
    public final void onDetachedFromWindow() {
        // Pending hides are removed before clearAll, which cancels animations and removes the
        // views.
        this.handler.removeCallbacksAndMessages(null);
        clearAll();
        super.onDetachedFromWindow();
    }

}
