/*
 * Acts as a ThreadFactory whose threads all come from ThreadUtils.newNamedThread, named
 * "startup-evidence", with its boolean argument set to true.
 */
package app.update;

import app.cast.ThreadUtils;

import java.util.concurrent.ThreadFactory;

public final class CodecStats implements ThreadFactory {

    /**
     * Creates threads named "startup-evidence" through ThreadUtils.
     */
    @Override
    public final Thread newThread(Runnable r2) {
        return ThreadUtils.newNamedThread(r2, "startup-evidence", true);
    }

}
