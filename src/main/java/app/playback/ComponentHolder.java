/*
 * Serves as a multi-role holder whose four Object slots (owner, store, anchor, source) take a
 * different meaning for each constructor: track selection flags, a weighted picker with expiring
 * blocks, a matrix view, a device-name dialog, a window message overlay, an underrun snapshot
 * counter, a media descriptor or a dispatch confirmation. Each instance method casts the slots to
 * the types its matching constructor stored, so a method called on a holder built by another
 * constructor throws ClassCastException. The picker methods share the two expiry maps and the
 * choice cache; the dialog methods share the activity and the settings controller; the overlay
 * methods share a main-thread Handler and the message view.
 */
package app.playback;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.capability.MediaType;
import app.matrix.TrackMatrix;
import app.player.ui.AttachStateListener;
import app.queue.TaskQueue;
import app.system.DispatchConfirmation;
import app.task2.DispatchTask;
import app.track.TrackOption;
import app.update.CastSettingsController;
import app.update.ReceiverUiUtils;
import app.util.CollectionUtil;
import cast.sort.OrderingComparator;

import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.jalrobex.labi.cast.receiver.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public final class ComponentHolder {
    /**
     * The type of each slot depends on the constructor, for example a TrackGroupArray, a HashMap
     * of expiry times, a MainActivity, a Handler, a MediaType or an AudioFault.
     */
    public Object owner;
    public Object store;
    public Object anchor;
    public Object source;
    /** The exit-confirmation role: the dialog, its custom view (a DialogLayout) and the view waiting for focus. */
    public Object dialog, dialogView, pendingView;

    /**
     * The store slot keeps the caller's selection array itself, while anchor and source get new
     * boolean arrays with one entry per group, all starting false.
     */
    public ComponentHolder(TrackGroupArray groups, boolean[] selected) {
        this.owner = groups;
        this.store = selected;
        int length = groups.length;
        this.anchor = new boolean[length];
        this.source = new boolean[length];
    }

    /**
     * Compares a set with any object under the Set equality rule: the same reference matches, a
     * non-Set never matches, and otherwise the two must have equal size and the first must contain
     * every element of the second; a NullPointerException or ClassCastException thrown by
     * containsAll counts as not equal. For example {1, 2} matches {2, 1}, but not the list [1, 2].
     */
    public static boolean setsEqual(Set set, Object other) {
        if (set == other) {
            return true;
        }

        if (!(other instanceof Set)) {
            return false;
        }

        Set otherSet = (Set) other;
        try {
            if (set.size() != otherSet.size() || !set.containsAll(otherSet)) {
                return false;
            }

            return true;
        } catch (NullPointerException e) {
            return false;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * The map values are expiry times as Long, and an entry is removed once its time is at or
     * before now; with now 100, {a=100, b=150} leaves only b. Keys are collected first and removed
     * afterwards, because removing while iterating the entry set would throw
     * ConcurrentModificationException.
     */
    public static void removeExpired(long now, HashMap map) {
        ArrayList expired = new ArrayList();
        for (Object item : map.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if ((Long) entry.getValue() <= now) {
                expired.add(entry.getKey());
            }
        }

        for (int i = 0; i < expired.size(); ++i) {
            map.remove(expired.get(i));
        }
    }

    /**
     * Only valid on a holder built with no arguments, where owner maps labels and store maps keys
     * to elapsedRealtime expiry times. Both maps are pruned first, then an option is kept only if
     * neither its label nor its key is still blocked, and input order is preserved.
     */
    public ArrayList filterAvailable(List options) {
        long now = SystemClock.elapsedRealtime();
        HashMap byLabel = (HashMap) this.owner;
        ComponentHolder.removeExpired(now, byLabel);
        HashMap byKey = (HashMap) this.store;
        ComponentHolder.removeExpired(now, byKey);
        ArrayList available = new ArrayList();
        for (int i = 0; i < options.size(); ++i) {
            TrackOption option = (TrackOption) options.get(i);
            if (!byLabel.containsKey(option.label) && !byKey.containsKey(Integer.valueOf(option.key))) {
                available.add(option);
            }
        }

        return available;
    }

    // Entries are stored as interleaved pairs, two slots per row.
    public Object getSlot(int row, int column) {
        // Column 0 or 1 picks one half of the pair, so row 3, column 1 reads slots[7].
        return ((TrackMatrix) this.source).slots[(row << 1) + column];
    }

    /**
     * Passes only on the main thread; any other thread, including one with no Looper at all, gets
     * an IllegalStateException.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }

        throw new IllegalStateException("Window presentation requires UI owner");
    }

    /**
     * Follows the Collection.toArray(T[]) convention for one column: a target that is too small is
     * replaced by a new array of the same component type, and a larger one gets null just after
     * the last copied entry. With size 3 and a target of length 5, slots 0 to 2 are filled, slot 3
     * becomes null and slot 4 is left as it was.
     */
    public Object[] toArray(int column, Object[] target) {
        int size = ((TrackMatrix) this.source).size;
        if (target.length < size) {
            target = (Object[]) Array.newInstance(target.getClass().getComponentType(), size);
        }

        for (int i = 0; i < size; ++i) {
            target[i] = this.getSlot(i, column);
        }

        if (target.length > size) {
            target[size] = null;
        }

        return target;
    }

    /**
     * Needs the settings holder, whose store is the CastSettingsController. Null text counts as an
     * empty name. A valid name enables the confirm view at full opacity and hides and clears the
     * hint; an invalid one disables it at 0.45 alpha and shows the validation message in the
     * theme's hint colour.
     */
    public void updateHints(EditText input, TextView hint, TextView confirm) {
        String name = input.getText() == null ? "" : input.getText().toString();
        boolean valid = ReceiverUiUtils.isValidDeviceName(name);
        confirm.setEnabled(valid);
        float alpha = 1f;
        if (!valid) {
            alpha = 0.45f;
        }

        confirm.setAlpha(alpha);
        if (valid) {
            hint.setVisibility(View.GONE);
            hint.setText("");
            return;
        }

        hint.setTextColor(((CastSettingsController) this.store).activity.theme.hintColor);
        hint.setText(ReceiverUiUtils.validateDeviceName(name));
        hint.setVisibility(View.VISIBLE);
    }

    public int computeDialogWidth() {
        int widthPixels = ((MainActivity) this.owner).getResources().getDisplayMetrics().widthPixels;
        CastSettingsController settings = (CastSettingsController) this.store;
        // Takes 86% of the screen width and clamps it between 520 dp and 720 dp: if dpToPx doubled
        // its input, a 1920-pixel screen gives 1651, which is above the 1440 cap, so the result is
        // 1440.
        return Math.min(settings.dpToPx(720), Math.max(settings.dpToPx(520), ((int) (((float) widthPixels) * 0.86f))));
    }

    /**
     * Only for the window-overlay holder and only on the main thread: the pending AcceptTask is
     * cancelled on the Handler first, then the message view is removed from its parent if that
     * parent is a ViewGroup.
     */
    public void detachView() {
        ComponentHolder.checkMainThread();
        ((Handler) this.owner).removeCallbacks(((AcceptTask) this.source));
        View view = ((TextView) this.anchor);
        if ((view.getParent() instanceof ViewGroup)) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Only for a holder built from a TrackMatrix, which does the selection itself.
     */
    public void applyIndex(int index) {
        ((TrackMatrix) this.source).select(index);
    }

    /**
     * Builds the underrun counter: the first snapshot has no track, generation 0 and total 0, and
     * lock, contentionCount and compat point at the same objects as store, source and owner.
     */
    public ComponentHolder(AudioFault fault) {
        super();
        this.store = new ReentrantLock();
        this.anchor = new AtomicReference(new UnderrunSnapshot(null, 0L, 0L, 0));
        this.source = new AtomicLong();
        this.owner = fault;
        this.lock = this.store;
        this.contentionCount = this.source;
        this.compat = fault;
    }

    /**
     * Keeps a new PendingFrame with the confirmation; anchor and source stay null.
     */
    public ComponentHolder(DispatchConfirmation confirmation) {
        super();
        this.owner = new PendingFrame();
        this.store = confirmation;
    }

    /**
     * Builds the weighted picker: anchor caches one choice per candidate group, source supplies
     * randomness, and owner and store are the label and key expiry maps read by filterAvailable.
     */
    public ComponentHolder() {
        super();
        Random random = new Random();
        this.anchor = new HashMap();
        this.source = random;
        this.owner = new HashMap();
        this.store = new HashMap();
    }

    /**
     * Builds the device-name dialog holder; the activity in owner supplies display metrics and the
     * input method service.
     */
    public ComponentHolder(MainActivity activity, TaskQueue queue, CastSettingsController settings) {
        super();
        this.owner = activity;
        this.store = settings;
        this.anchor = queue;
    }

    /**
     * A null type becomes MediaType.UNKNOWN, and a null name or extra becomes an empty string. The
     * name is lowercased with Locale.ROOT so the result is the same whatever the device locale is;
     * the id is stored as given.
     */
    public ComponentHolder(MediaType type, String id, String name, String extra) {
        super();
        MediaType mediaType = MediaType.UNKNOWN;
        if (type != null) {
            mediaType = type;
        }

        this.owner = mediaType;
        this.store = id;
        if (name == null) {
            name = "";
        }

        this.anchor = name.toLowerCase(Locale.ROOT);
        if (extra == null) {
            extra = "";
        }

        this.source = extra;
    }

    public ComponentHolder(TrackMatrix matrix) {
        super();
        this.source = matrix;
    }

    /**
     * The Handler and its AcceptTask exist before the main-thread check, but the check throws
     * before the window is touched. The decor view is held through a WeakReference, so the holder
     * does not keep it reachable, and the message view is made neither focusable nor clickable, so
     * it takes no input away from the window.
     */
    public ComponentHolder(Window window) {
        super();
        this.owner = new Handler(Looper.getMainLooper());
        this.source = new AcceptTask(4, this);
        ComponentHolder.checkMainThread();
        if (!(window.getDecorView() instanceof ViewGroup)) {
            throw new IllegalArgumentException("Missing window content");
        }

        ViewGroup decorView = (ViewGroup) window.getDecorView();
        this.store = new WeakReference<View>(decorView);
        View messageView = LegacyMediaUtils.createMessageView(decorView.getContext());
        this.anchor = messageView;
        messageView.setFocusable(false);
        messageView.setClickable(false);
        messageView.addOnAttachStateChangeListener(new AttachStateListener(0, this));
    }

    /**
     * Replaces the current snapshot without a lock: the next one carries the new track, the
     * generation plus one, the same total and 0 in its last field, so generation 4 with total 10
     * becomes generation 5 with total 10. If another thread swaps the snapshot first, the inner
     * loop ends and the outer loop rebuilds from the newer value.
     */
    public void updateTrack(AudioTrack track) {
        while (true) {
            AtomicReference state = (AtomicReference) this.anchor;
            UnderrunSnapshot current = (UnderrunSnapshot) state.get();
            UnderrunSnapshot next = new UnderrunSnapshot(track, 1L + current.generation, current.total, 0);
            do {
                if (state.compareAndSet(current, next)) {
                    return;
                }
            } while (state.get() == current);
        }
    }

    /**
     * Returns null when nothing is available and the only option when there is one. Otherwise,
     * after sorting, the leading run of options that share the first option's key is the candidate
     * group, and a choice made once for a group is cached and returned again for an equal group.
     */
    public TrackOption pickWeighted(List options) {
        ArrayList available = this.filterAvailable(options);
        if (available.size() < 2) {
            return (TrackOption) CollectionUtil.firstOrDefault(available, null);
        }

        Collections.sort(available, new OrderingComparator(0));
        ArrayList group = new ArrayList();
        int firstKey = ((TrackOption) available.get(0)).key;
        for (int i = 0; i < available.size(); ++i) {
            TrackOption option = (TrackOption) available.get(i);
            // The group is built as (label, weight) pairs, so two groups are equal when they hold
            // the same labels and weights in the same order.
            if (firstKey == option.key) {
                group.add(new Pair(option.label, option.weight));
                continue;
            }

            // A first key held by a single option needs no draw, so that option is returned at
            // once.
            if (group.size() == 1) {
                return (TrackOption) available.get(0);
            }

            break;
        }

        HashMap cache = ((HashMap) this.anchor);
        TrackOption chosen = (TrackOption) cache.get(group);
        if (chosen != null) {
            return chosen;
        }

        List candidates = available.subList(0, group.size());
        int totalWeight = 0;
        for (int i = 0; i < candidates.size(); ++i) {
            totalWeight += ((TrackOption) candidates.get(i)).weight;
        }

        // Draws a weighted pick: with weights 1 and 3 the total is 4, a draw of 0 selects the
        // first option and a draw of 1 to 3 selects the second. Random.nextInt throws
        // IllegalArgumentException when the total is not positive.
        int target = ((Random) this.source).nextInt(totalWeight);
        int cumulative = 0;
        for (int i = 0; i < candidates.size(); ++i) {
            TrackOption candidate = (TrackOption) candidates.get(i);
            cumulative += candidate.weight;
            if (target < cumulative) {
                chosen = candidate;
                break;
            }
        }

        // A uniform random choice is used when the cumulative walk selects nothing.
        if (chosen == null) {
            chosen = (TrackOption) CollectionUtil.randomElement(candidates);
        }

        cache.put(group, chosen);
        return chosen;
    }

    /**
     * Focus is requested right away and again through a DispatchTask posted 120 ms later on the
     * view's queue.
     */
    public void focusWithDelay(EditText input) {
        input.requestFocus();
        input.postDelayed(new DispatchTask(this, input, 24), 120L);
    }

    /**
     * The hints are refreshed first. With a valid name the soft keyboard is hidden and focus moves
     * to the confirm view; otherwise focus goes back to the input.
     */
    public static void handleInput(ComponentHolder holder, EditText input, TextView hint, TextView confirm) {
        holder.updateHints(input, hint, confirm);
        String name = input.getText() == null ? "" : input.getText().toString();
        if (ReceiverUiUtils.isValidDeviceName(name)) {
            InputMethodManager inputManager = (InputMethodManager) ((MainActivity) holder.owner).getSystemService("input_method");
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }

            confirm.requestFocus();
            return;
        }

        holder.focusWithDelay(input);
    }

    // ---------------------------------------------------------------------------------------
    // Underrun counter role (the audio pipeline's audioOutput, built by the AudioFault
    // constructor): anchor holds the current UnderrunSnapshot; lock (= store) guards folding a
    // track's underrun count into the total, contentionCount (= source) counts reads that found
    // the lock taken, compat (= owner) is the AudioTrackCompat helper.

    public Object lock;

    public Object contentionCount;

    public Object compat;

    /** The same as updateTrack, for a track given as Object (null detaches). */
    public void set(Object track) {
        // Because a null argument is passed on, detaching still stores a new snapshot and raises
        // the generation by one.
        updateTrack((AudioTrack) track);
    }
}
