/*
 * Compiled case-insensitive patterns that SafeLogEvent.sanitize uses to redact URLs, hosts,
 * credential assignments and auth or cookie headers in log text.
 */
package app.cast;

import java.util.regex.Pattern;

public abstract class RedactionPatterns {
    /**
     * Anchored at the end, so it matches only a URL whose authority runs to the end of the text,
     * as left after a cut.
     */
    public static final Pattern urlHostTailPattern = Pattern.compile("(?i)\\b(https?|rtsp|content|file)://[^\\s/?#]*$");
    public static final Pattern urlPattern = Pattern.compile("(?i)\\b(https?|rtsp|content|file)://([^\\s/?#]*)(?:[/?#][^\\s]*)?");
    public static final Pattern hostPattern = Pattern.compile("(?i)(?:[a-z0-9._~-]+|\\[[0-9a-f:.%]+\\])(?::[0-9]{1,5})?");
    public static final Pattern credentialPattern = Pattern.compile("(?i)\\b(token|access_token|password|secret|signature|sig)\\s*[:=]\\s*[^\\s,;]+");
    public static final Pattern headerPattern = Pattern.compile("(?i)\\b((?:proxy-)?authorization|(?:set-)?cookie)[\"']?\\s*[:=][^\\r\\n]*");

    static {
        Pattern.compile("(?i)((?:proxy-)?authorization|(?:set-)?cookie|token|access_token|password|secret|signature|sig)");
    }
}
