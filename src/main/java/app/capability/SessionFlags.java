package app.capability;

import playback.events.PlayerBundleFactory;

/** Session state flags. */
public interface SessionFlags {
  /** Shared default instance. */
  PlayerBundleFactory EMPTY = new PlayerBundleFactory(26);

  boolean isStarted();

  boolean isReady();
}
