/*
 * Holds three fixed strings (name, path, type) and a ParticipantRole that, unlike them, can be
 * reassigned after construction.
 */
package app.session;

import app.runtime.control.ParticipantRole;

public final class Attachment {
    public final String name;
    public final String path;
    public final String type;
    public ParticipantRole endpoint;

    public Attachment(String name, String path, String type, ParticipantRole endpoint) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.endpoint = endpoint;
    }
}
