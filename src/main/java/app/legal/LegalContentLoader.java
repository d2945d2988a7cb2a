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
 * Reads the network the system reports as active: whether it is connected, its kind ("wifi",
 * "ethernet" or "other") and its interface name.
 */
public final class LegalContentLoader {
    public final Context context;

    public LegalContentLoader(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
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
}
