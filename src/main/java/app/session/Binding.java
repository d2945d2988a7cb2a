/*
 * Holds a generation number, a ParticipantRole, a raw HashSet of tags and an int of flags, all
 * fixed at construction; the constructor stores the given set itself, not a copy.
 */
package app.session;

import app.runtime.control.ParticipantRole;

import java.util.HashSet;

public final class Binding {
    public final int generation;
    public final ParticipantRole endpoint;
    public final HashSet tags;
    public final int flags;

    public Binding(int generation, ParticipantRole endpoint, HashSet tags, int flags) {
        this.generation = generation;
        this.endpoint = endpoint;
        this.tags = tags;
        this.flags = flags;
    }
}
