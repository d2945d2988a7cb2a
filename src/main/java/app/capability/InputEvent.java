/*
 * Immutable input event record with a text form and a validity check that accepts only back and
 * scroll events.
 */
package app.capability;

public final class InputEvent {
    public final String id;
    public final long sequence;
    public final long timestamp;
    public final String type;
    public final String direction;
    public final int amount;

    public InputEvent(String id, long sequence, long timestamp, String type, String direction, int amount) {
        this.id = id;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.type = type;
        this.direction = direction;
        this.amount = amount;
    }

    /**
     * Joins every field except id with colons. For example, sequence 3, timestamp 100, scroll, up,
     * 20 gives 3:100:scroll:up:20.
     */
    public final String describe() {
        return this.sequence + ":" + this.timestamp + ":" + this.type + ":" + this.direction + ":" + this.amount;
    }

    public final boolean isValid() {
        // The id must be 1 to 128 letters, digits, underscores, dots, colons or hyphens. Sequence
        // and timestamp must both be positive.
        if (this.id == null || !this.id.matches("[a-zA-Z0-9_.:-]{1,128}") || this.sequence <= 0 || this.timestamp <= 0) {
            return false;
        }
        // A back event carries no direction; anything else must be a directed scroll with a bounded amount.
        if ("back".equals(this.type) && "".equals(this.direction)) {
            return true;
        }
        if (!"scroll".equals(this.type) || !("up".equals(this.direction) || "down".equals(this.direction) || "left".equals(this.direction) || "right".equals(this.direction))) {
            return false;
        }
        // Scroll amounts must lie in 1..1000, so 0 and 1001 both fail. A back event returns
        // earlier, so its amount is never checked.
        if (this.amount <= 0 || this.amount > 1000) {
            return false;
        }
        return true;
    }
}
