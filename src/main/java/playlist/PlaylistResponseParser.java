package playlist;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import loader.Parser;
import loader.SpecLoader;

/**
 * Parses an HLS playlist: a master playlist (#EXT-X-STREAM-INF entries) gives a MasterList of
 * variant URLs, a media playlist a MediaList of segment URIs. URIs are resolved against the
 * playlist's URI.
 */
public final class PlaylistResponseParser implements Parser {

    public final MasterList masterList;

    public final MediaList previous;

    public PlaylistResponseParser(MasterList masterList, MediaList previous) {
        this.masterList = masterList;
        this.previous = previous;
    }

    @Override
    public Object parse(Uri uri, SpecLoader stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        boolean master = false;
        boolean nextIsVariant = false;
        long mediaSequence = 0;
        ArrayList<String> uris = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                master = true;
                nextIsVariant = true;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Long.parseLong(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
            } else if (!line.startsWith("#")) {
                if (!master || nextIsVariant) {
                    uris.add(resolve(uri, line));
                }
                nextIsVariant = false;
            }
        }
        return master ? new MasterList(uri.toString(), uris) : new MediaList(mediaSequence, uris);
    }

    private static String resolve(Uri base, String reference) {
        return java.net.URI.create(base.toString()).resolve(reference).toString();
    }
}
