package exec;

/**
 * Runnable wrapper carrying a tag. Once {@link #cancelled} is set, {@code run()} skips the
 * wrapped body.
 */

public final class TaggedTask implements Runnable {
  public final String tag;
  public final Runnable body;
  public volatile boolean cancelled;

  public TaggedTask(String tag, Runnable body) {
    this.tag = tag;
    this.body = body;
  }

  @Override
  public final void run() {
    // Checked only on entry; setting the flag does not stop a body already running.
    if (cancelled) {
      return;
    }
    body.run();
  }
}
