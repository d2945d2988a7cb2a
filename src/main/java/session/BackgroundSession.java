package session;

import android.content.Context;

/**
 * A host that keeps the receiver runtime attached while it lives: the background discovery
 * service or the playback screen. token is its context, extra the name it registers under.
 */
public final class BackgroundSession {
    public final Context token;
    public final String extra;

    public BackgroundSession(Context token, String extra) {
        this.token = token;
        this.extra = extra;
    }
}
