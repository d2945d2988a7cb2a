package app.update;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Builds a short display id: a fixed prefix followed by two characters from ID_ALPHABET.
 */
public abstract class DeviceIdentity {
    public static final char[] ID_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();

    public static String deviceId(final Context context) {
        String source = null;
        try {
            // Falls back to build properties when android_id is missing or blank, or when the
            // lookup throws.
            source = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (source == null || source.trim().length() <= 0) {
                source = deviceInfo();
            }
        } catch (final Throwable t) {
            source = deviceInfo();
        }
        if (source == null || source.trim().length() == 0) {
            source = deviceInfo();
        } else {
            source = source.trim();
        }
        final int hash = source.hashCode();
        // Java % keeps the sign of the hash, so negative remainders are shifted into range. With
        // only 1024 possible suffixes, different devices can share an id.
        int firstIndex = hash % DeviceIdentity.ID_ALPHABET.length;
        if (firstIndex < 0) {
            firstIndex += DeviceIdentity.ID_ALPHABET.length;
        }
        int secondIndex = hash / DeviceIdentity.ID_ALPHABET.length % DeviceIdentity.ID_ALPHABET.length;
        if (secondIndex < 0) {
            secondIndex += DeviceIdentity.ID_ALPHABET.length;
        }
        final char[] suffix = { DeviceIdentity.ID_ALPHABET[firstIndex], DeviceIdentity.ID_ALPHABET[secondIndex] };
        return "\u8721\u7b14\u6295\u5c4f-" + new String(suffix);
    }

    public static String deviceInfo() {
        return Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT;
    }
}
