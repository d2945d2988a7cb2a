/*
 * Declares a single native poll call keyed by a long id, with no Java logic.
 */
package com.pelvilia.receiver.player.iosusb;

abstract class IosUsbControlBridge {
    public static native int nativePoll(long id);
}
