package app.legal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.Collections;

import cast.extension.ProfileConfig;

/**
 * Reads the network the system reports as active (currentNetwork: connected, kind "wifi",
 * "ethernet" or "other", interface name), and loads the legal documents that the dialogs show
 * from the ones bundled with the app (load).
 */
public final class LegalContentLoader {
    public final Context context;

    public LegalContentLoader(Context context) {
        this.context = context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public ProfileConfig currentNetwork() {
        if (Build.VERSION.SDK_INT < 23) {
            return ProfileConfig.EMPTY;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return ProfileConfig.EMPTY;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return ProfileConfig.EMPTY;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        LinkProperties properties = manager.getLinkProperties(network);
        if (capabilities == null) {
            return ProfileConfig.EMPTY;
        }
        String kind = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        String iface = properties == null || properties.getInterfaceName() == null ? "" : properties.getInterfaceName();
        return new ProfileConfig(true, properties != null, kind, iface, Collections.emptyList(), false, kind);
    }

    /** The bundled legal documents' release and the product they belong to. */
    public static final String BUNDLED_RELEASE = "2026-11-04";
    public static final String BUNDLED_ROOT = "product-legal/crayon-cast-tv/legal/releases/";

    /**
     * Loads the document a legal URL names (user agreement or privacy policy, in the URL's
     * locale) from the bundled copy; the result's position 3 marks it as an asset.
     */
    public cast.route.JsonParser load(String legalUrl) throws java.io.IOException {
        String type = app.update.LegalDialogController.getLegalPageKey(legalUrl);
        if (type == null) throw new java.io.IOException("not a legal document URL");
        String locale;
        try {
            locale = app.update.LegalUrls.normalizeLocale(android.net.Uri.parse(legalUrl).getQueryParameter("locale"));
        } catch (RuntimeException e) {
            locale = app.update.LegalUrls.defaultLocale();
        }
        String path = BUNDLED_ROOT + BUNDLED_RELEASE + "/" + locale + "/" + type + ".html";
        try (java.io.InputStream input = context.getAssets().open(path)) {
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 131072) throw new java.io.IOException("legal document too large");
                output.write(buffer, 0, read);
            }
            return new cast.route.JsonParser(3, System.currentTimeMillis(),
                    new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
