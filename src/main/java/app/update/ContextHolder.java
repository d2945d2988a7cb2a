package app.update;

import android.content.Context;

/** Holds the application context for the objects that outlive one screen. */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
