/*
 * A Runnable that, when run, hands one of three follow-up tasks to the activity through
 * postToRuntime. Action 0 posts a MainActivityAction with argument 10, and action 1 posts a
 * ChannelStopTask with argument 25. Any other value posts a ChannelStopTask with argument 26. Both
 * stop tasks receive this task itself as their second argument.
 */
package app.update;

import app.playback.ChannelStopTask;
import com.jalrobex.labi.cast.receiver.MainActivity;

public final class ActivityActionTask implements Runnable {
	public final int action;
	public final MainActivity activity;
	public ActivityActionTask(MainActivity activi, int currentAction) {
		action = currentAction;
		activity = activi;
	}

	@Override
	public void run() {
		MainActivity actionActivity = this.activity;
		switch (this.action) {
		case 0:
			MainActivityAction action = new MainActivityAction(actionActivity, 10);
			EndAction[] actions = MainActivity.videoEndBehaviors; // touches MainActivity's static state first
			actionActivity.postToRuntime(action);
        	break;
        case 1:
            ChannelStopTask noticeTask = new ChannelStopTask(25, this);
            EndAction[] noticeActions = MainActivity.videoEndBehaviors;
            actionActivity.postToRuntime(noticeTask);
            break;
        default:
            ChannelStopTask seeksTask = new ChannelStopTask(26, this);
            EndAction[] seekActions = MainActivity.videoEndBehaviors;
        	actionActivity.postToRuntime(seeksTask);
        	break;
		}
	}
}
