package cast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The runtime QR codec's output for one piece of content, as the JSON object the codec returns.
 */
public final class CastOptions {
    public final JSONObject json;

    public CastOptions(JSONObject json) {
        this.json = json;
    }

    /** Text that is not a JSON object is rejected with JSONException. */
    public static CastOptions fromJson(String text) throws JSONException {
        return new CastOptions(new JSONObject(text));
    }
}
