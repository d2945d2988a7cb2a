/*
 * Holds three untyped fields and an int whose meaning depends on the constructor used. When built
 * by getInstance it tracks a network type: it registers a receiver for connectivity changes, keeps
 * weak references to listeners in second and uses third as the lock; updateState records a new
 * type and tells live listeners. When built from a FrameConfig and a FrameProcessor, it acts as a
 * frame sink that forwards flush, end of input and release to the processor as SinkTask codes 0 to
 * 2. The other constructors hold text: create checks two strings, and formatText joins string
 * parts with formatted arguments.
 */
package app.castplayer;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.cache.net.MultiEventReceiver;
import app.legal.LegalCache;
import app.player.ui.FrameProcessor;
import analytics.AnalyticsListener2;
import media.FrameConfig;
import media.FrameListener;
import media.FrameSink;
import media.SinkTask;
import loader.NetworkTypeListener;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class NetworkMonitor implements FrameSink {
 /**
  * Set by the first getInstance call and returned by every later one.
  */
 public static NetworkMonitor instance;
 public final Object first;
 public final Object second;
 public final Object third;
 public int state;

 public NetworkMonitor(int state, Object first, Object second, Object third) {
  this.state = state;
  this.first = first;
  this.second = second;
  this.third = third;
 }

 public static void updateState(NetworkMonitor monitor, int networkType) {
  // The compare and the set happen under the lock, so a repeated value returns without notifying:
  // with state 5, updateState(monitor, 5) does nothing, while updateState(monitor, 10) stores 10
  // and notifies listeners with 10.
  synchronized (monitor.third) {
   if (monitor.state == networkType) {
    return;
   }
   monitor.state = networkType;
  }
  // Listeners are called outside the lock, and the list's snapshot iterator lets cleared
  // references be removed during the loop.
  Iterator iterator = ((CopyOnWriteArrayList) monitor.second).iterator();
  while (iterator.hasNext()) {
   WeakReference reference = (WeakReference) iterator.next();
   NetworkTypeListener listener = (NetworkTypeListener) reference.get();
   if (listener != null) {
    listener.onNetworkTypeChanged(networkType);
   } else {
    // drop listeners that have been garbage collected
    ((CopyOnWriteArrayList) monitor.second).remove(reference);
   }
  }
 }

 /**
  * Synchronized so only one instance is made; the first call's context registers the receiver, and
  * later contexts are not used.
  */
 public static synchronized NetworkMonitor getInstance(Context context) {
  if (instance == null) {
   instance = new NetworkMonitor(context);
  }

  return instance;
 }

 @Override
 public final void start() {

 }

 @Override
 public final void flush() {
  // Each sink call hands the processor a SinkTask tagged with its own code (0 flush, 1 end of
  // input, 2 release) rather than acting directly.
  SinkTask task = new SinkTask(this, 0);
  ((FrameProcessor) second).submit2(task);
 }

 @Override
 public final void signalEndOfInput() {
  SinkTask task = new SinkTask(this, 1);
  ((FrameProcessor) second).submit2(task);
 }

 @Override
 public final void release() {
  SinkTask task = new SinkTask(this, 2);
  ((FrameProcessor) second).submit2(task);
 }

 @Override
 public final int getPendingFrameCount() {
  return 0;
 }

 /**
  * Input surface and queued input are not supported in this role and throw; start,
  * setFrameListener and setOutputInfo do nothing.
  */
 @Override
 public final Surface getInputSurface() {
  throw new UnsupportedOperationException();
 }

 @Override
 public final void setFrameListener(FrameListener listener) {

 }

 @Override
 public final void queueInput(MediaProgress progress) {
  throw new UnsupportedOperationException();
 }

 @Override
 public final void setOutputInfo(ConsentSession session) {

 }

 public final int getState() {
  // Read under the same lock that updateState writes under.
  synchronized (third) {
   return state;
  }
 }

 public NetworkMonitor(Context context) {
  first = new Handler(Looper.getMainLooper());
  second = new CopyOnWriteArrayList();
  third = new Object();
  // Because state starts at 0, the first update to any other value notifies listeners.
  state = 0;
  IntentFilter filter = new IntentFilter();
  filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
  MultiEventReceiver receiver = new MultiEventReceiver(2, this);
  context.registerReceiver(receiver, filter);
 }

 public static NetworkMonitor create(LegalCache content, AnalyticsListener2 renderer, int source) {
  // content and renderer must be non-null and source must be nonzero; renderer is only checked and
  // is not passed on.
  if (content == null || renderer == null || source == 0) {
   throw new IllegalArgumentException("content, renderer and source required");
  } else {
   String firstText = AnalyticsListener2.normalizeText((String) ((LegalCache) content.config).store);
   String secondText;
   // Each text must be non-null after normalizeText, non-blank after trimming and at most 131072
   // characters long; a text of 131073 characters fails the check.
   if (firstText != null && !firstText.trim().isEmpty() && firstText.length() <= 131072) {
    String candidate = AnalyticsListener2.normalizeText((String) ((LegalCache) content.store).store);
    if (candidate != null && !candidate.trim().isEmpty() && candidate.length() <= 131072) {
     secondText = candidate;
     // The normalized texts, not the raw ones, go into second and third, and source becomes state.
     return new NetworkMonitor(content, firstText, secondText, source);
    } else {
     throw new IllegalArgumentException("bounded nonempty reading text required");
    }
   } else {
    throw new IllegalArgumentException("bounded nonempty reading text required");
   }
  }
 }

 public NetworkMonitor(FrameConfig config, FrameProcessor processor) {
  first = config;
  second = processor;
  // In this role third is a LinkedBlockingQueue and state stays 0.
  third = new LinkedBlockingQueue();
 }

 public NetworkMonitor(Object first, Serializable second, Serializable third, int state) {
  this.first = first;
  this.second = second;
  this.third = third;
  this.state = state;
 }

 /**
  * first must hold at least state + 1 parts, and second and third at least state entries. For
  * state 1, parts {"a=", ""}, types {3}, formats {"%d"} and intArg 7, the result is "a=7": part 0,
  * then the formatted int, then the trailing part 1.
  */
 public final String formatText(int intArg, long longArg, long secondLongArg, String stringArg) {
  StringBuilder builder = new StringBuilder();
  int position = 0;

  while (true) {
   String[] parts = (String[]) first;

   int count = state;
   // After the last argument slot the trailing part is appended and the string returned; with
   // state 0 the result is parts[0] alone.
   if (position >= count) {
    return builder.append(parts[count]).toString();
   }

   builder.append(parts[position]);
   // 1: plain string, 2: first long, 3: int, 4: second long
   int type = ((int[]) second)[position];
   if (type == 1) {
    builder.append(stringArg);
   } else {
    String[] formats = (String[]) third;
    // Type values outside 1 to 4 add nothing for their slot; Locale.US keeps number formatting the
    // same on any device locale.
    if (type == 2) {
     builder.append(String.format(Locale.US, formats[position], Long.valueOf(longArg)));
    } else if (type == 3) {
     builder.append(String.format(Locale.US, formats[position], Integer.valueOf(intArg)));
    } else if (type == 4) {
     builder.append(String.format(Locale.US, formats[position], Long.valueOf(secondLongArg)));
    }
   }

   ++position;
  }
 }
}
