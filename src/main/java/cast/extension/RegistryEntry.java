package cast.extension;

/**
 * A UPnP service registered at run time and listed in device.xml after AVTransport; expiresAtMs
 * is a SystemClock.elapsedRealtime deadline, 0 for none.
 */
public final class RegistryEntry {
    public final String serviceId;
    public final String serviceType;
    public final String controlUrl;
    public final String eventUrl;
    public final String scpdUrl;
    public final long expiresAtMs;

    public RegistryEntry(String serviceId, String serviceType, String controlUrl, String eventUrl, String scpdUrl,
                         long expiresAtMs) {
        this.serviceId = serviceId;
        this.serviceType = serviceType;
        this.controlUrl = controlUrl;
        this.eventUrl = eventUrl;
        this.scpdUrl = scpdUrl;
        this.expiresAtMs = expiresAtMs;
    }
}
