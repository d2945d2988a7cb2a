/*
 * Holds one snapshot of session conditions for DecoderState.nextState to classify into a step
 * code.
 */
package cast.extension;

public final class SessionFlags {

    public boolean available;

    public boolean enabled;

    public boolean alive;

    public int height;

    public int width;

    public boolean reusable;

    public boolean accepting;

    public int sequence;

    public boolean valid;


    /**
     * Copies every field, so the copy can be changed without touching the source.
     */
    public SessionFlags(SessionFlags other) {

        this.enabled = other.enabled;

        this.available = other.available;

        this.alive = other.alive;

        this.accepting = other.accepting;

        this.width = other.width;

        this.height = other.height;

        this.reusable = other.reusable;

        this.sequence = other.sequence;

        this.valid = other.valid;
    }


    /**
     * The defaults pass every check in nextState up to the sequence comparison: all flags true, a
     * 1 by 1 size and sequence 0.
     */
    public SessionFlags() {

        enabled = true;

        available = true;

        alive = true;

        accepting = true;

        width = 1;

        height = 1;

        reusable = true;

        valid = true;
    }
}
