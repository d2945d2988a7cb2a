/*
 * Forwards each playback event to the activity's UI thread by wrapping it, with this listener, in
 * a DispatchTask with code 27. This class does not inspect the event.
 */
package app.update;

import app.cache.net.EventListener;
import app.cache.net.PlaybackEvent;
import app.task2.DispatchTask;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

public final class PlaybackEventListener implements EventListener {
    public final PlaybackActivity activity;

    public PlaybackEventListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onEvent(PlaybackEvent event) {
        DispatchTask task = new DispatchTask(this, event, 27);
        activity.runOnUiThread(task);
    }
}
