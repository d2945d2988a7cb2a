package app.update;

import com.jalrobex.labi.cast.receiver.MainActivity;

public final class ActivityConfigSource implements UpdateStateProvider {
    public final MainActivity activity;

    public ActivityConfigSource(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads the activity's theme field on every call, so it reflects later changes.
     */
    @Override
    public Theme getState() {
        return this.activity.theme;
    }
}
