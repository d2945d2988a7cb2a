package security;

import static org.junit.Assert.fail;

import android.app.Application;
import com.jalrobex.labi.cast.receiver.R;

import java.security.GeneralSecurityException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pinned trust files are checked against their fixed SHA-256 before anything trusts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrustPinsTest {
    @Test
    public void aPinFileThatDoesNotMatchItsHashIsRefused() throws Exception {
        try {
            TrustPins.load(RuntimeEnvironment.getApplication(), Collections.singletonMap(R.raw.trust_pin_primary,
                    "96BCEC06264976F37460779ACF28C5A7CFE8A3C0AAE11A8FFCEE05C0BDDF08C6"));
            fail("a pin file that does not match its hash was trusted");
        } catch (GeneralSecurityException expected) {
            // the placeholder file is not the pinned certificate
        }
    }
}
