/*
 * Stand-in for the native library cast_receiver_ios_usb_jni / cast_receiver_ios_usbmux_jni (an outside engine, not in the checkout): a Robolectric
 * shadow of the JNI class IosUsbControlBridge, registered in robolectric.properties. Plain: it keeps handles and the state
 * the Java side hands it, and answers in the shapes the Java side reads; no protocol, cryptography or decoding.
 * nativePoll services a usbmux handle (ShadowIosUsbMuxBridge): 100 (ms until the next poll) while its device is on
 * the bus, -19 (ENODEV) once it has left, -9 (EBADF) for an unknown handle.
 */
package com.pelvilia.receiver.player.iosusb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.iosusb.IosUsbControlBridge", isInAndroidSdk = false)
public class ShadowIosUsbControlBridge {
    @Implementation
    protected static int nativePoll(long id) {
        int status = ShadowIosUsbMuxBridge.status(id);
        return status == 0 ? 100 : status;
    }
}
