package admission;

/**
 * The web-page module's admission limits from the capability policy: the minimum Android API
 * level, the minimum total RAM and the minimum available RAM in bytes. 0 disables a limit.
 */
public final class AdmissionPolicy {
    public final long minSdk;
    public final long minRamBytes;
    public final long minAvailableMemory;

    public AdmissionPolicy(long minSdk, long minRamBytes, long minAvailableMemory) {
        this.minSdk = minSdk;
        this.minRamBytes = minRamBytes;
        this.minAvailableMemory = minAvailableMemory;
    }
}
