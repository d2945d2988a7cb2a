package app.playback;

/**
 * The sender identity a cast-extension action names: its operation key (a cast.extension
 * OperationKey) and the receiver generation it was issued in.
 */
public final class BoundIdentity {

    public final Object key;

    public final long receiverGeneration;

    public BoundIdentity(Object key, long receiverGeneration) {
        this.key = key;
        this.receiverGeneration = receiverGeneration;
    }
}
