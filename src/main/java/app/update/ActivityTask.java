package app.update;

import com.jalrobex.labi.cast.receiver.MainActivity;

/**
 * Kind 0 reposts itself as kind 1 on mainHandler; every other kind does the work there.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Job token;

    public ActivityTask(final MainActivity mainActivity, final Job job, final int n) {
        this.kind = n;
        this.activity = mainActivity;
        this.token = job;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final MainActivity mainActivity = this.activity;
                mainActivity.mainHandler.post(new ActivityTask(mainActivity, this.token, 1));
                break;
            }
            default: {
                final MainActivity mainActivity = this.activity;
                // Acts only while the activity is alive, in recovery mode, and still holding this
                // job as recoveryTasks. A task from a replaced job does nothing.
                if (!mainActivity.destroyed && mainActivity.recoveryMode && mainActivity.recoveryTasks == this.token) {
                    mainActivity.loadingView.setState(TaskRunner.isIdle());
                    break;
                }
                break;
            }
        }
    }
}
