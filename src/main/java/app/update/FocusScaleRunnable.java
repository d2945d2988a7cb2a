/*
 * Deferred view action: modes 0 and 1 request focus, and any other mode animates the view's scale
 * back to 1.0 over 90 ms.
 */
package app.update;

import android.view.View;

public final class FocusScaleRunnable implements Runnable {
	public final int mode;
	public final View view;

	public FocusScaleRunnable(View view, int mode) {
		this.mode = mode;
		this.view = view;
	}

	@Override
	public final void run() {
		switch(this.mode) {
			case 0:
				this.view.requestFocus();
				break;
			case 1:
				this.view.requestFocus();
				break;
			default:
				this.view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(90L).start();
		}
	}
}
