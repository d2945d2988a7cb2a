package com.pelvilia.receiver.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.mirror.KeyPair2;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdentityLoaderTest {

    @Test
    public void identityIsKeptAcrossLoadsAndAMalformedOneIsRefused() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("cast-airplay-identity", Context.MODE_PRIVATE);
        KeyPair2 first = (KeyPair2) new IdentityLoader(1, new CastReceiverSupport((Object) prefs)).call();
        KeyPair2 second = (KeyPair2) new IdentityLoader(1, new CastReceiverSupport((Object) prefs)).call();
        assertEquals(32, first.key.length);
        assertEquals(6, first.iv.length);
        // Locally administered, unicast.
        assertEquals(2, first.iv[0] & 3);
        assertArrayEquals(first.key, second.key);
        assertArrayEquals(first.iv, second.iv);

        prefs.edit().putString("seed", Base64.encodeToString(new byte[5], Base64.NO_WRAP)).commit();
        try {
            new IdentityLoader(1, new CastReceiverSupport((Object) prefs)).call();
            fail("short seed accepted");
        } catch (IllegalStateException expected) {
        }
    }
}
