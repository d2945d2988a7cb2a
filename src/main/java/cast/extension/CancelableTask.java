/*
 * Lets a DlnaTask run only while not cancelled, and runs the onCancel task on the first cancel()
 * call.
 */
package cast.extension;

import app.cast.timer.DispatchTask;

public final class CancelableTask implements Runnable {

	public final DlnaTask task;

	public final DispatchTask onCancel;

	public boolean cancelled = false;

	public CancelableTask(DlnaTask task, DispatchTask onCancel) {
		this.task = task;
		this.onCancel = onCancel;
	}

	public void cancel() {
		DispatchTask toRun = null;
		synchronized (this) {
			if (cancelled) {
				return;
			}
			cancelled = true;
			toRun = onCancel;
		}
		// Runs outside the monitor so the callback never holds this object's lock; later cancel()
		// calls return at the check above, so it runs at most once.
		toRun.run();
	}

	@Override
	public void run() {
		synchronized (this) {
			if (cancelled) {
				return;
			}
		}
		task.run();
	}
}
