package com.google.android.exoplayer2;

/** Receives media clock snapshots. */
@Deprecated
@FunctionalInterface
public interface MediaClockDiagnosticsListener {
  /**
   * This is the single abstract method, so a lambda can implement the listener.
   */
  void onMediaClockSnapshot(MediaClockSnapshot snapshot);
}
