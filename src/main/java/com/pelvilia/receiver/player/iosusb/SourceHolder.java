package com.pelvilia.receiver.player.iosusb;

/** The transport whose control session is being retired, so retirement can see whether it detached. */
public final class SourceHolder {
    public final IosUsbDevices source;

    public SourceHolder(IosUsbDevices source) {
        this.source = source;
    }
}
