package app.capability;

import app.cast.timer.DeadlineLatch;

/** Normalized source options supplied by the Java caller. */
public final class SourceOptions {
  public static final SourceOptions DISABLED;

  public final boolean enabled;
  public final int name;
  public final String title;
  public final long latitude;

  static {
    DeadlineLatch spec = new DeadlineLatch(2);
    // With closed false, DISABLED.enabled is false, so DISABLED.isUsable() is always false.
    spec.closed = false;
    DISABLED = new SourceOptions(spec);
  }

  public SourceOptions(/** @param spec Java source options. */
      DeadlineLatch spec) {
    DeadlineLatch java = spec;
    this.enabled = java.closed;
    // A negative state becomes 0, which alone makes isUsable false.
    this.name = Math.max(0, java.state);
    // lock must be a non-null String; otherwise the cast or trim throws.
    this.title = ((String) java.lock).trim();
    this.latitude = Math.max(0L, java.deadlineNanos);
  }

  /** @return true when enabled with a nonzero value and a non-empty title. */
  public boolean isUsable() {
    return enabled && name != 0 && title.length() > 0;
  }
}
