package app.capability;

/** A native route backpressure signal: codec input backpressure and/or a bridge queue recovery. */
public final class BackpressureEvent {
    public final boolean codecBackpressure;
    public final boolean bridgeQueueRecovery;

    public BackpressureEvent(boolean codecBackpressure, boolean bridgeQueueRecovery) {
        this.codecBackpressure = codecBackpressure;
        this.bridgeQueueRecovery = bridgeQueueRecovery;
    }
}
