package com.pelvilia.receiver.screenruntime.qr;

import cast.CastOptions;

import org.json.JSONException;
import org.json.JSONObject;

/** Encodes QR content through the native runtime QR codec. */
public abstract class QrContentEncoder {

    /** Wraps the content as {"content": ...} and parses the codec's output into cast options. */
    public static CastOptions encode(String content) {
        if (content == null || content.length() == 0) {
            throw new IllegalArgumentException("QR content must not be empty");
        }
        try {
            // JSONObject escapes the content, so quotes or braces in it stay inside the string
            // value. An unavailable codec surfaces as IllegalStateException and is not wrapped
            // here.
            String optionsJson = JniRuntimeQrCodecBridge.encode(
                    new JSONObject().put("content", content).toString());
            return CastOptions.fromJson(optionsJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("QR content JSON is invalid", e);
        }
    }
}
