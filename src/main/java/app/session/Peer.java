/*
 * Fixed record of a host, a label and a ParticipantRole, stored exactly as passed in.
 */
package app.session;

import app.runtime.control.ParticipantRole;

public final class Peer {
    public final String host;
    public final String label;
    public final ParticipantRole endpoint;

    public Peer(String host, String label, ParticipantRole endpoint) {
        this.host = host;
        this.label = label;
        this.endpoint = endpoint;
    }
}
