package gate;

/**
 * A FrameGate arm: the generation it was armed for and the delay it carries.
 */
public final class GateToken {
    public final long generation;
    public final long delay;

    public GateToken(long generation, long delay, byte unused) {
        this.generation = generation;
        this.delay = delay;
    }
}
