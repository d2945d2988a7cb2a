package cast.extension;

/** One queue slot. Every per-key field lives under the queue's {@code lock}. */
public final class TaskSlot {
  /**
   * The next task to run for this key, or null when none waits.
   */
  public DlnaTask entry;
}
