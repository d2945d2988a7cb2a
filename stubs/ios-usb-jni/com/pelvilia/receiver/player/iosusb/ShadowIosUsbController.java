/*
 * Stand-in for the system's loading of the native library cast_receiver_ios_usb_jni (an outside engine, not in the
 * checkout): a Robolectric shadow of IosUsbController with no methods of its own, registered in
 * robolectric.properties. Naming the class instruments it, so its System.loadLibrary("cast_receiver_ios_usb_jni")
 * reaches Robolectric's no-op and IosUsbBridge's natives answer through ShadowIosUsbBridge; all of the
 * controller's own code runs as written.
 */
package com.pelvilia.receiver.player.iosusb;

import org.robolectric.annotation.Implements;

@Implements(className = "com.pelvilia.receiver.player.iosusb.IosUsbController", isInAndroidSdk = false)
public class ShadowIosUsbController {
}
