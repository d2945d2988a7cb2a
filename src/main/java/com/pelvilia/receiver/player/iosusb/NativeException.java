package com.pelvilia.receiver.player.iosusb;

/**
 * A failure of the wired iOS transport. The message is the failure code (IOS_USB_...), rawResult
 * the native or USB result behind it (0 when there is none) and detail the code with a short
 * description of the cause, for the player's failure report.
 */
public final class NativeException extends Exception {
    public final int rawResult;
    public final String detail;

    public NativeException(String code) {
        this(0, code, null);
    }

    public NativeException(int rawResult, String code, Throwable cause) {
        super(code, cause);
        this.rawResult = rawResult;
        this.detail = cause == null ? code : code + " " + IosUsbDevices.describe(cause);
    }
}
