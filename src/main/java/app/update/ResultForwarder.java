package app.update;

import app.cache.net.EventListener;
import app.cache.net.PlaybackEvent;
import app.task2.DispatchTask;
import com.jalrobex.labi.cast.receiver.MainActivity;

/** Forwards the runtime's state changes to the home screen of one session generation. */
public final class ResultForwarder implements EventListener {
    public final MainActivity activity;
    public final long requestId;

    public ResultForwarder(MainActivity activity, long requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    /** Hands the event to the home screen when it is still the generation that registered. */
    @Override
    public void onEvent(PlaybackEvent event) {
        new DispatchTask(this, event, 26).run();
    }
}
