/*
 * Holds a participant's context, a required non-empty key, an enabled flag and a name that becomes
 * "{}" when it is missing or blank; a null context throws.
 */
package app.runtime.control;

public final class Participant {
    public final RequestContext context;
    public final String key;
    public final boolean isEnabled;
    public final String name;

    public Participant(RequestContext context, String key, boolean isEnabled, String name) {
        if (context == null) {
            throw new IllegalArgumentException("identity must not be null");
        }
        this.context = context;
        this.key = RequestContext.requireNonEmpty(key, "name");
        this.isEnabled = isEnabled;
        this.name = RuntimeCommand.normalizePayload(name);
    }
}
