package app.update;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.playback.ComponentHolder;
import app.task.MultiTaskRunnable;
import app.queue.TaskQueue;

public final class NameInputKeyListener implements View.OnKeyListener {
	public final ComponentHolder owner;
	public final EditText input;
	public final TextView label;
	public final TextView button;

	public NameInputKeyListener(ComponentHolder componentHolder, EditText editText, TextView textView, TextView textView2) {
		this.owner = componentHolder;
		this.input = editText;
		this.label = textView;
		this.button = textView2;
	}

	@Override
	public final boolean onKey(View view, int n, KeyEvent keyEvent) {
		// Only ACTION_DOWN is handled. Up events pass through, so each press acts once.
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		} else {
			EditText editText = this.input;
			ComponentHolder holder = this.owner;
			Runnable task;
			switch(n) {
				// The key is consumed and its handling is queued.
				case KeyEvent.KEYCODE_DPAD_DOWN:
					TextView labelView = this.label;
					TextView buttonView = this.button;
					task = new MultiTaskRunnable(this, editText, labelView, buttonView, 4);
					((TaskQueue) holder.anchor).enqueue(task);
					return true;
				// DPAD_CENTER and ENTER both queue a delayed refocus of the input and
				// consume the key.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					task = new DispatchRunnable(this, editText, 0);
					((TaskQueue) holder.anchor).enqueue(task);
					return true;
				default:
					return false;
			}
		}
	}
}
