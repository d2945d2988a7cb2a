package app.access;

import app.cast.ThreadUtils;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads named by kind: 0 the party projection publisher, 1 image prefetch and group
 * render, 2 image stream closing, 3 image cache decode, 4 the single image render thread.
 */
public final class RuntimeThreadFactory implements ThreadFactory {
    public final int kind;

    public RuntimeThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return ThreadUtils.newNamedThread(runnable, "runtime-party-projection", true);
            case 1:
                return ThreadUtils.newNamedThread(runnable, "image-prefetch", true);
            case 2:
                return ThreadUtils.newNamedThread(runnable, "image-stream-close", true);
            case 3:
                return ThreadUtils.newNamedThread(runnable, "image-cache-decode", true);
            default:
                return ThreadUtils.newNamedThread(runnable, "image-render", true);
        }
    }
}
