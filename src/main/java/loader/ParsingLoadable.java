/*
 * Loads one URI through a wrapped data source and turns the bytes into a parsed result. The
 * constructor builds a fixed data spec for the whole resource and takes a fresh id from a shared
 * counter. load resets the byte count, opens the stream and parses it against the URI the source
 * reports. The stream is closed whether parsing succeeds or throws.
 */
package loader;

import app.castplayer.Assertions;
import app.castplayer.Util;

import android.net.Uri;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public final class ParsingLoadable implements Loadable {
    /**
     * Volatile because load writes the result on the loader thread while it may be read on another
     * thread.
     */
    public volatile Object result;

    public final AudioWatchdog dataSource;
    public final DataSpec dataSpec;
    public final long loadTaskId;
    public final Parser parser;
    public final int type;

    public ParsingLoadable(DataSource dataSource, Uri uri, int type, Parser parser) {
        Map emptyMap = Collections.emptyMap();
        Assertions.checkNotNull(uri, "The uri must be set.");
        // Position 0 with length -1 requests the resource from its start to its end.
        DataSpec build = new DataSpec(uri, 1, null, emptyMap, 0L, -1L, null, 1);
        this.dataSource = new AudioWatchdog(dataSource);
        this.dataSpec = build;
        this.type = type;
        this.parser = parser;
        this.loadTaskId = LoadEventInfo.a.getAndIncrement();
    }

    /**
     * Cancelling does nothing, so a load in progress runs until it finishes or fails.
     */
    @Override
    public final void cancelLoad() {
    }

    @Override
    public final void load() throws IOException {
        AudioWatchdog audioWatchdog = this.dataSource;
        audioWatchdog.bytesRead = 0;
        SpecLoader sourceController = new SpecLoader(audioWatchdog, this.dataSpec);
        try {
            sourceController.open();
            // Parsing uses the URI the source reports after opening, which can differ from the
            // requested one after a redirect.
            Uri uri = audioWatchdog.source.getUri();
            uri.getClass();
            this.result = this.parser.parse(uri, sourceController);
        } finally {
            Util.closeQuietly(sourceController);
        }
    }
}
