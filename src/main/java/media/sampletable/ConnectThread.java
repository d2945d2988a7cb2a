package media.sampletable;

/**
 * A track encryption box: whether samples are encrypted, the size of each sample's own IV (0 when
 * one constant IV serves every sample) and that constant IV.
 */
public final class ConnectThread {

    public final boolean isEncrypted;

    public final int perSampleIvSize;

    public final byte[] defaultInitializationVector;

    public ConnectThread(boolean isEncrypted, int perSampleIvSize, byte[] defaultInitializationVector) {
        this.isEncrypted = isEncrypted;
        this.perSampleIvSize = perSampleIvSize;
        this.defaultInitializationVector = defaultInitializationVector;
    }
}
