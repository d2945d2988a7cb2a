/*
 * Holds the receiver's host policy and installs pinned trust material into the shared TrustPins
 * state. The policy is built once in the static initializer and allows one host and the GET, POST
 * and HEAD methods, kept in insertion-ordered sets. Trust installation runs under the TrustPins
 * class lock and takes effect once per process.
 */
package app.update;

import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;
import com.jalrobex.labi.cast.receiver.R;

import security.TrustPins;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NetworkPolicy {
    public static final HostPolicy RECEIVER_POLICY;

    static {
        List<String> hosts = Collections.singletonList("receiver.example");
        Set<String> methods = new LinkedHashSet<>();
        methods.add("GET");
        methods.add("POST");
        methods.add("HEAD");
        // The methods are copied into a fresh LinkedHashSet, so the policy does not share the
        // builder's set.
        RECEIVER_POLICY = new HostPolicy("receiver-app",
                hosts == null ? Collections.<String>emptySet() : new LinkedHashSet<>(hosts),
                Collections.<String>emptySet(), new LinkedHashSet<>(methods), 1048576);
    }

    /** Loads the pinned trust configuration once; failures are recorded instead of thrown. */
    public static void installTrustPins(LabiReceiverApplication application) {
        // Maps raw resource ids to expected hex digests in a fixed order; the loader receives a
        // copy of this map.
        Map<Integer, String> pins = new LinkedHashMap<>();
        pins.put(R.raw.trust_pin_primary, "96BCEC06264976F37460779ACF28C5A7CFE8A3C0AAE11A8FFCEE05C0BDDF08C6");
        pins.put(R.raw.trust_pin_backup, "E57B7E6F150C419102E8D5C055729FF967B9D1A829BF00CEC89CA604EBF4A86F");
        synchronized (TrustPins.class) {
            if (!TrustPins.initialized) {
                // The flag is set before loading, so a failed load is not retried by later calls.
                TrustPins.initialized = true;
                if (application != null && !pins.isEmpty()) {
                    try {
                        TrustPins.store = TrustPins.load(application.getApplicationContext(), new LinkedHashMap<>(pins));
                        TrustPins.error = "";
                    } catch (Throwable e) {
                        // Only the exception's simple class name is kept, and the store is cleared
                        // so no partial state stays behind.
                        TrustPins.error = e.getClass().getSimpleName();
                        TrustPins.store = null;
                    }
                } else {
                    TrustPins.error = "missing_trust_configuration";
                }
            }
        }
    }
}
