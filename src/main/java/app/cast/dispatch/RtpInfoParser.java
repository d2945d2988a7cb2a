package app.cast.dispatch;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;

import collect.MediaSession;
import collect.SessionProvider;

/**
 * Parses the RTP-Info header of a PLAY response ("url=...;seq=N;rtptime=T, url=..."): for each track
 * the RTP sequence number and timestamp that playback starts at. A relative url is resolved against
 * the session URI.
 */
public final class RtpInfoParser {

    /** The start of one track: its URI, first sequence number and first RTP timestamp (-1 unset). */
    public static final class Timing {
        public final Uri uri;
        public final int sequenceNumber;
        public final long rtpTimestamp;

        public Timing(Uri uri, int sequenceNumber, long rtpTimestamp) {
            this.uri = uri;
            this.sequenceNumber = sequenceNumber;
            this.rtpTimestamp = rtpTimestamp;
        }
    }

    private RtpInfoParser() {
    }

    public static MediaSession<Timing> parse(Uri sessionUri, String header) throws ParserException {
        SessionProvider<Timing> timings = new SessionProvider<>();
        for (String entry : header.split(",")) {
            Uri uri = null;
            int sequenceNumber = -1;
            long rtpTimestamp = -1L;
            for (String attribute : entry.trim().split(";")) {
                int equals = attribute.indexOf('=');
                if (equals < 0) {
                    throw ParserException.b("Malformed RTP-Info: " + entry, null);
                }
                String name = attribute.substring(0, equals).trim();
                String value = attribute.substring(equals + 1).trim();
                try {
                    if (name.equals("url")) {
                        uri = resolve(sessionUri, value);
                    } else if (name.equals("seq")) {
                        sequenceNumber = Integer.parseInt(value);
                    } else if (name.equals("rtptime")) {
                        rtpTimestamp = Long.parseLong(value);
                    } else {
                        throw ParserException.b("Unknown RTP-Info attribute: " + name, null);
                    }
                } catch (NumberFormatException e) {
                    throw ParserException.b(attribute, e);
                }
            }
            if (uri == null || uri.getScheme() == null || (sequenceNumber == -1 && rtpTimestamp == -1L)) {
                throw ParserException.b("Incomplete RTP-Info: " + entry, null);
            }
            timings.add(new Timing(uri, sequenceNumber, rtpTimestamp));
        }
        return timings.build();
    }

    private static Uri resolve(Uri sessionUri, String url) {
        Uri uri = Uri.parse(url);
        if (uri.isAbsolute()) {
            return uri;
        }
        String base = sessionUri.toString();
        return Uri.parse(base.endsWith("/") ? base + url : base + "/" + url);
    }
}
