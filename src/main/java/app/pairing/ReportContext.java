package app.pairing;

import android.content.Context;

import app.cache.net.MirrorProvider;

/** Where a finished iOS USB pairing reports: the connect generation it belongs to, the app context and the mirror provider. */
public final class ReportContext {
    public final long timestamp;
    public final Context appContext;
    public final MirrorProvider provider;

    public ReportContext(long timestamp, Context appContext, MirrorProvider provider) {
        this.timestamp = timestamp;
        this.appContext = appContext;
        this.provider = provider;
    }
}
