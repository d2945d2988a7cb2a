package app.capability;

/**
 * Extends IosUsbDevices with a single position getter.
 */
public interface PlaybackPosition extends IosUsbDevices {
    long getPosition();
}
