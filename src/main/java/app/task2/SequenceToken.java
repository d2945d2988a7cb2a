/*
 * Wraps one mutable sequence number; kind 2 leaves it at 0, any other kind sets it to one above
 * Long.MIN_VALUE.
 */
package app.task2;

public final class SequenceToken {
    public long sequence;

    public SequenceToken(long sequence) { this.sequence = sequence; }

    public SequenceToken(int kind) {
        switch (kind) {
            case 2:
                return;
            default:
                sequence = -9223372036854775807L;
                return;
        }
    }
}
