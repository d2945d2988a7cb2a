package app.schedule;

import android.content.Context;

import app.cache.net.MirrorProvider;
import com.pelvilia.receiver.player.iosusb.IosUsbController;

/**
 * A delayed retry of the iOS USB controller for one connect generation. Kind 3 polls the end of
 * the mirroring session again (IosUsbController.retireSession).
 */
public final class RetryTask implements Runnable {
    public final Context context;
    public final MirrorProvider sink;
    public final long generation;
    public final int kind;

    public RetryTask(Context context, MirrorProvider sink, long generation, int kind) {
        this.context = context;
        this.sink = sink;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void run() {
        IosUsbController.retireSession(context, sink, generation);
    }
}
