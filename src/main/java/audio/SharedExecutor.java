package audio;

import java.util.concurrent.ExecutorService;

/**
 * The executor that audio tracks are released on, shared by its users: refCount counts them, and
 * both fields change only under LOCK. The last user shuts it down and clears it.
 */
public final class SharedExecutor {
    public static final Object LOCK = new Object();
    public static ExecutorService executor;
    public static int refCount;

    private SharedExecutor() {
    }
}
