package security;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.Map;

/**
 * The pinned certificates that the app's HTTPS connections trust, loaded once from raw
 * resources. Each file must match its fixed SHA-256; a mismatch or an unreadable certificate
 * fails the load, and the failure is what NetworkPolicy records in error.
 */
public final class TrustPins {
    public static boolean initialized;
    public static volatile String error = "";
    public static volatile KeyStore store;

    private TrustPins() {}

    public static KeyStore load(Context context, Map<Integer, String> pins) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (Map.Entry<Integer, String> pin : pins.entrySet()) {
            byte[] bytes = readRaw(context, pin.getKey());
            String digest = sha256Hex(bytes);
            if (!digest.equalsIgnoreCase(pin.getValue())) {
                throw new GeneralSecurityException("trust pin mismatch for resource " + pin.getKey());
            }
            Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(bytes));
            keyStore.setCertificateEntry("pin-" + pin.getKey(), certificate);
        }
        return keyStore;
    }

    public static byte[] readRaw(Context context, int resId) throws Exception {
        try (InputStream input = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    public static String sha256Hex(byte[] bytes) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return hex.toString();
    }
}
