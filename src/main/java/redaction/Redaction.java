package redaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hides secrets in what the DLNA server logs. Each pattern's group 1 is the part that stays (a
 * query key, an opening tag, a JSON key); the value after it becomes [REDACTED].
 */
public final class Redaction {
    /** Query parameters that carry credentials, e.g. "?token=abc" gives "?token=[REDACTED]". */
    public static final Pattern PATH_SECRETS = Pattern.compile(
            "(?i)([?&](?:token|access_token|key|secret|ticket|code|sig|signature|password)=)[^&#]*");
    /** SOAP elements whose text is a credential, e.g. "<SessionControlToken>abc" keeps the tag only. */
    public static final Pattern BODY_SECRETS = Pattern.compile(
            "(?i)(<(?:\\w+:)?(?:\\w*Token|\\w*Secret|\\w*Password|Ticket|AuthKey)>)[^<]*");
    /** Credentials written as key/value pairs inside element text or JSON. */
    public static final Pattern BODY_TOKENS = Pattern.compile(
            "(?i)((?:token|secret|password|ticket)(?:&quot;|\")?\\s*[:=]\\s*(?:&quot;|\")?)[^\"&<,}\\s]+");

    private Redaction() {
    }

    /** Null stays null. */
    public static String redact(String text, Pattern pattern) {
        if (text == null || text.length() == 0) return text;
        Matcher matcher = pattern.matcher(text);
        StringBuffer output = new StringBuffer(text.length());
        while (matcher.find()) {
            matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group(1) + "[REDACTED]"));
        }
        matcher.appendTail(output);
        return output.toString();
    }
}
