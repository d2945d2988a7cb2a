package app.capability;

import playback.events.PlayerBundleFactory;

/** Session state flags. */
public interface SessionFlags {
  /** Shared default instance. */
  PlayerBundleFactory EMPTY = new PlayerBundleFactory(26);

  boolean isStarted();

  boolean isReady();

  /** The flags still allow work under them (the ready check, as SessionEndpoint.loadImageQueue reads it). */
  default boolean isValid() {
    return isReady();
  }
}
