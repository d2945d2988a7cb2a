package app.update;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * Posts a MainActivityAction only if sessionGeneration still equals the value captured at
 * creation, so tasks from an older session do nothing. Mode 0 posts action 5; other modes post
 * action 4.
 */
public final class DelayedActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long expectedVersion;

    public DelayedActivityTask(final MainActivity activity, final long expectedVersion, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.expectedVersion = expectedVersion;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                final MainActivity activity = this.activity;
                if (this.expectedVersion == activity.sessionGeneration) {
                    activity.postToRuntime(new MainActivityAction(activity, 4));
                    break;
                }
                break;
            }
            case 0: {
                final MainActivity activity2 = this.activity;
                if (this.expectedVersion == activity2.sessionGeneration) {
                    activity2.postToRuntime(new MainActivityAction(activity2, 5));
                    break;
                }
                break;
            }
        }
    }
}
