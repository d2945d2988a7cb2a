package app.cast.dispatch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.net.Uri;

import auth.Authenticator;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.rtsp.RtspAuthenticationInfo;

import collect.MediaSession;
import collect.SessionProvider;

/**
 * The line patterns of RTSP messages (RFC 2326) that the RTSP message parsers match: request line,
 * status line and the Content-Length header.
 */
public final class LinePatterns {
    /** Request line, e.g. {@code OPTIONS rtsp://host/stream RTSP/1.0}. */
    public static final Pattern START_LINE_PATTERN = Pattern.compile("([A-Z_]+) (.*) RTSP/1\\.0");
    /** Status line, e.g. {@code RTSP/1.0 200 OK}. */
    public static final Pattern ALTERNATE_START_LINE_PATTERN = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)");
    public static final Pattern CONTENT_LENGTH_PATTERN = Pattern.compile("Content-Length:\\s?(\\d+)",
            Pattern.CASE_INSENSITIVE);

    /** The request line and the status line under the names the message reader uses. */
    public static final Pattern REQUEST_LINE = START_LINE_PATTERN;
    public static final Pattern RESPONSE_LINE = ALTERNATE_START_LINE_PATTERN;
    /** Joins the lines of a message body. */
    public static final String HEADER_SEPARATOR = "\r\n";
    /** RTSP method names by method number (1 ANNOUNCE ... 12 TEARDOWN). */
    private static final String[] METHOD_NAMES = {"", "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    private LinePatterns() {
    }

    public static String methodName(int method) {
        if (method < 1 || method >= METHOD_NAMES.length) {
            throw new IllegalStateException("unknown RTSP method " + method);
        }
        return METHOD_NAMES[method];
    }

    /** The number of a request's method; a name RTSP doesn't have is rejected. */
    public static int validateVersion(String method) {
        for (int i = 1; i < METHOD_NAMES.length; i++) {
            if (METHOD_NAMES[i].equals(method)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown RTSP method " + method);
    }

    /** The methods of a Public header ("OPTIONS, DESCRIBE, ..."); none when the header is absent. */
    public static MediaSession<Integer> parseMethods(String publicHeader) {
        SessionProvider<Integer> methods = new SessionProvider<>();
        if (publicHeader != null) {
            for (String method : publicHeader.split(",\\s?")) {
                methods.add(validateVersion(method.trim()));
            }
        }
        return methods.build();
    }

    /** A Session header: the session id and its timeout (60 s when the header gives none). */
    public static final class SessionHeader {
        public final String sessionId;
        public final long timeoutMs;

        public SessionHeader(String sessionId, long timeoutMs) {
            this.sessionId = sessionId;
            this.timeoutMs = timeoutMs;
        }
    }

    private static final Pattern SESSION_HEADER = Pattern.compile("([\\w$\\-_.+]+)(?:;\\s?timeout=(\\d+))?");
    private static final Pattern CHALLENGE_PARAMETER = Pattern.compile("(\\w+)=\"?([^\",]*)\"?");

    public static SessionHeader parseSession(String header) throws ParserException {
        Matcher matcher = SESSION_HEADER.matcher(header.trim());
        if (!matcher.matches()) {
            throw ParserException.b(header, null);
        }
        String timeout = matcher.group(2);
        try {
            return new SessionHeader(matcher.group(1), timeout == null ? 60000L : Integer.parseInt(timeout) * 1000L);
        } catch (NumberFormatException e) {
            throw ParserException.b(header, e);
        }
    }

    /** The credentials in the URI's user info ("user:password"), or null when it has none. */
    public static Authenticator extractAuthenticator(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || !userInfo.contains(":")) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        return new Authenticator(userInfo.substring(0, colon), userInfo.substring(colon + 1));
    }

    /** A WWW-Authenticate value: scheme 1 for Basic, 2 for Digest (which needs a nonce). */
    public static RtspAuthenticationInfo parseAuthenticate(String value) throws ParserException {
        String trimmed = value.trim();
        int space = trimmed.indexOf(' ');
        String scheme = space < 0 ? trimmed : trimmed.substring(0, space);
        String realm = "";
        String nonce = "";
        String opaque = "";
        Matcher matcher = CHALLENGE_PARAMETER.matcher(space < 0 ? "" : trimmed.substring(space + 1));
        while (matcher.find()) {
            String name = matcher.group(1).toLowerCase(java.util.Locale.ROOT);
            if (name.equals("realm")) {
                realm = matcher.group(2);
            } else if (name.equals("nonce")) {
                nonce = matcher.group(2);
            } else if (name.equals("opaque")) {
                opaque = matcher.group(2);
            }
        }
        if (scheme.equalsIgnoreCase("Basic")) {
            return new RtspAuthenticationInfo(1, realm, "", "");
        }
        if (scheme.equalsIgnoreCase("Digest") && !nonce.isEmpty()) {
            return new RtspAuthenticationInfo(2, realm, nonce, opaque);
        }
        throw ParserException.b("Invalid WWW-Authenticate header " + value, null);
    }
}
