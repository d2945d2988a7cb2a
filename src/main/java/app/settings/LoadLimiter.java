package app.settings;

/**
 * Danmaku overlay state shared by the overlay views, the danmaku model and the DLNA overlay
 * service: the current options (swapped whole under this object's lock), the number of danmaku
 * on screen (limit, written by the model) and a generation that moves on each media change or
 * settings change.
 */
public final class LoadLimiter {
    public DanmakuOptions options = DanmakuOptions.DEFAULT;
    public int limit;
    public long generation;

    public synchronized DanmakuOptions getOptions() {
        return options;
    }

    public DanmakuOptions currentOptions() {
        return getOptions();
    }

    public DanmakuOptions currentState() {
        return getOptions();
    }

    /** Starts a new generation for new media; work tagged with an older one is stale. */
    public synchronized long advance() {
        return ++generation;
    }

    /** Marks a settings change that readers must not take as the same generation. */
    public void dispatchChange() {
        advance();
    }
}
