/*
 * Produces watchdog threads, named for route switching when kind is 0 and for control-channel
 * writes for any other kind.
 */
package app.cast;

import java.util.concurrent.ThreadFactory;

/** 命名和守护状态的看门狗专用线程工厂 */
public final class WatchdogThreadFactory implements ThreadFactory {
    public final int kind;
    public WatchdogThreadFactory(int kind) {
        this.kind = kind;
    }
    @Override public final Thread newThread(Runnable task) {
        // Both names get daemon threads, which do not keep the process alive.
        if (kind == 0) {
            return ThreadUtils.newNamedThread(task, "PelviLiaRouteSwitchWatchdog", true);
        }
        return ThreadUtils.newNamedThread(task, "cast-session-control-write-watchdog", true);
    }
}
