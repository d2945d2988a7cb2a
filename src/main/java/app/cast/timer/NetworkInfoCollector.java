package app.cast.timer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.Collections;

/**
 * Shared holder with two uses. As the pointer queue of a PointerOverlayView (the no-argument
 * constructor) band holds the held pointer event, pending and history are event queues and
 * networkType the last shape event. As a network reading (collect) networkType is the transport
 * name, pending the access point (BSSID), maxPending the frequency, maxHistory the RSSI, recordId
 * the local IPv4 address and startedAt the network name.
 */
public final class NetworkInfoCollector {
    /** Each pointer queue keeps at most this many events; the oldest goes first. */
    public static final int MAX_QUEUED = 32;

    public Object band;
    public Object pending;
    public Object history;
    public Object networkType;
    public int maxPending;
    public int maxHistory;
    public Object recordId;
    public Object startedAt;
    public Object frequencyText;
    public int frequency;

    public NetworkInfoCollector() {
        pending = new ArrayDeque();
        history = new ArrayDeque();
    }

    public NetworkInfoCollector(String networkType, String bssid, int frequency, int rssi, String address, String ssid) {
        this.networkType = networkType;
        this.pending = bssid;
        this.maxPending = frequency;
        this.maxHistory = rssi;
        this.recordId = address;
        this.startedAt = ssid;
        this.frequency = frequency;
        this.frequencyText = frequency >= 5925 ? "6GHz" : frequency >= 4900 ? "5GHz" : frequency >= 2400 ? "2.4GHz" : "";
    }

    /**
     * Queues one pointer event (the caller holds the view's state lock). A MOVE replaces a held
     * MOVE; behind a held HIDE or LEAVE it waits in history. HIDE and LEAVE take the held slot, a
     * SHAPE replaces the last shape, and every other action queues in pending. Returns 0 when the
     * event has no action, 1 when a regular flush is enough and 2 when it should flush at once.
     */
    @SuppressWarnings("unchecked")
    public int offer(CueStyle pointer) {
        String action = pointer.visibilityMode;
        if (action == null || action.length() == 0) {
            return 0;
        }
        if ("MOVE".equals(action)) {
            if (band == null || "MOVE".equals(((CueStyle) band).visibilityMode)) {
                band = pointer;
            } else {
                addBounded((ArrayDeque) history, pointer);
            }
            return 1;
        }
        if ("SHAPE".equals(action)) {
            networkType = pointer;
            return 1;
        }
        if ("HIDE".equals(action) || "LEAVE".equals(action)) {
            band = pointer;
            ((ArrayDeque) history).clear();
            return 2;
        }
        addBounded((ArrayDeque) pending, pointer);
        return 2;
    }

    private static void addBounded(ArrayDeque queue, Object value) {
        if (queue.size() >= MAX_QUEUED) {
            queue.pollFirst();
        }
        queue.addLast(value);
    }

    /** Reads the active network; never null. Fields it cannot read stay empty or 0. */
    public static NetworkInfoCollector collect(Context context) {
        String type = "NONE";
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "WIFI";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = "ETHERNET";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "CELLULAR";
            } else {
                type = "OTHER";
            }
        }
        String bssid = "";
        String ssid = "";
        int frequency = 0;
        int rssi = -127;
        if ("WIFI".equals(type)) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = activeWifiInfo(context, wifi);
            if (info != null) {
                bssid = info.getBSSID() == null ? "" : info.getBSSID();
                String name = info.getSSID();
                ssid = name == null || "<unknown ssid>".equals(name) ? "" : name.replace("\"", "");
                frequency = info.getFrequency();
                rssi = info.getRssi();
            }
        }
        return new NetworkInfoCollector(type, bssid, frequency, rssi, localIpv4Address(), ssid);
    }

    /** The connection info of the Wi-Fi manager, or null when there is none or it cannot be read. */
    public static WifiInfo activeWifiInfo(Context context, WifiManager wifiManager) {
        if (wifiManager == null) {
            return null;
        }
        try {
            return wifiManager.getConnectionInfo();
        } catch (RuntimeException error) {
            return null;
        }
    }

    /** The first non-loopback IPv4 address of an interface that is up, or "". */
    public static String localIpv4Address() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception error) {
            return "";
        }
        return "";
    }
}
