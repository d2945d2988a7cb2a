package app.cast.dispatch;

import com.google.android.exoplayer2.ParserException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parses the session description (SDP, RFC 4566) that a DESCRIBE response carries as its body. Each
 * line is "type=value" with a one-letter type; attributes ("a=name:value") before the first media
 * line ("m=") belong to the session, later ones to the media above them.
 */
public final class TransportParser {

    /** One media section: its "m=" line and its attributes. */
    public static final class Media {
        public final String line;
        public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();

        public Media(String line) {
            this.line = line;
        }
    }

    /** The parsed description: its fields by type, session attributes and media sections. */
    public static final class Description {
        public final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        public final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        public final List<Media> media = new ArrayList<>();
    }

    private TransportParser() {
    }

    public static Description parse(String body) throws ParserException {
        Description description = new Description();
        Media current = null;
        for (String rawLine : body.split("\r?\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw ParserException.b("Malformed SDP line: " + line, null);
            }
            String type = line.substring(0, 1);
            String value = line.substring(2);
            if (type.equals("m")) {
                current = new Media(value);
                description.media.add(current);
            } else if (type.equals("a")) {
                int colon = value.indexOf(':');
                String name = colon < 0 ? value : value.substring(0, colon);
                String attribute = colon < 0 ? "" : value.substring(colon + 1);
                (current == null ? description.attributes : current.attributes).put(name, attribute);
            } else if (current == null) {
                description.fields.put(type, value);
            }
        }
        if (!description.fields.containsKey("v")) {
            throw ParserException.b("SDP without version line", null);
        }
        return description;
    }
}
