package app.update;

import com.jalrobex.labi.cast.receiver.MainActivity;

/** Forwards the runtime's state changes to the home screen of one session generation. */
public final class ResultForwarder {
    public final MainActivity activity;
    public final long requestId;

    public ResultForwarder(MainActivity activity, long requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }
}
