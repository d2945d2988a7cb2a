/*
 * Callable that builds a GlRenderer on the given Surface for kind 0, and for any other kind loads
 * or creates the device identity behind a KeyPair2. The identity is a 32-byte seed and a 6-byte
 * device address stored as Base64 strings in SharedPreferences. Missing parts are generated and
 * written back before the key pair is built, and the raw arrays are wiped both on success and on
 * failure.
 */
package com.pelvilia.receiver.airplay;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.Surface;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import app.mirror.KeyPair2;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Callable;

public final class IdentityLoader implements Callable {

    public final Object body;

    public final int kind;

    public IdentityLoader(int mode, Object body) {
        this.kind = mode;
        this.body = body;
    }

    public final Object call() {
        byte[] seed = null;
        switch (kind) {
            case 0:
                return new GlRenderer((Surface) body);
            default:
                SharedPreferences sharedPreferences = (SharedPreferences) ((CastReceiverSupport) body).delegate;
                byte[] device = null;

                try {
                    String seedString = sharedPreferences.getString("seed", null);
                    // Flag 2 is Base64.NO_WRAP, matching the encoding used when persisting;
                    // malformed text makes decode throw IllegalArgumentException, which the catch
                    // below also handles.
                    seed = seedString == null ? null : Base64.decode(seedString, 2);
                    String deviceString = sharedPreferences.getString("device", null);
                    device = deviceString == null ? null : Base64.decode(deviceString, 2);
                    // A stored value of the wrong length is rejected rather than regenerated, so a
                    // corrupt entry fails every load until it is removed.
                    if (seed != null && seed.length != 32 || device != null && device.length != 6) {
                        throw new IllegalStateException("invalid persisted identity");
                    }
                    // If either part is missing, both are written back, so a seed found alone is
                    // kept and stored again beside a newly generated device address.
                    boolean shouldPersist = seed == null || device == null;
                    if (seed == null) {
                        seed = new byte[32];
                        new SecureRandom().nextBytes(seed);
                    }
                    if (device == null) {
                        device = new byte[6];
                        new SecureRandom().nextBytes(device);
                        // Locally administered, unicast address
                        device[0] = (byte) ((device[0] & -2) | 2);
                    }
                    // commit is synchronous and reports success, so keys built from freshly
                    // generated values are returned only after those values are stored.
                    if (shouldPersist && !sharedPreferences.edit().putString("seed", Base64.encodeToString(seed, 2)).putString("device", Base64.encodeToString(device, 2)).commit()) {
                        throw new IllegalStateException("identity persistence unconfirmed");
                    }
                    KeyPair2 keys = new KeyPair2(seed, device);
                    // The raw arrays are zeroed once handed to KeyPair2, which copies them.
                    Arrays.fill(seed, (byte) 0);
                    Arrays.fill(device, (byte) 0);
                    return keys;
                } catch (Throwable th) {
                    // Wipe key material before propagating the failure
                    if (seed != null) {
                        Arrays.fill(seed, (byte) 0);
                    }
                    if (device != null) {
                        Arrays.fill(device, (byte) 0);
                    }
                    throw th;
                }
        }
    }
}
