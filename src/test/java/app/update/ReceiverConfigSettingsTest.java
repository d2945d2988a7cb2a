package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.cache.net.SessionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings: what the user chose reaches the runtime through the receiver config, with the consent state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiverConfigSettingsTest {

    @Test
    public void theReceiverConfigCarriesTheChosenSettingsAndTheConsentState() {
        Context context = RuntimeEnvironment.getApplication();
        LegalAcceptanceStore store = new LegalAcceptanceStore(context);
        store.prefs.delegate.edit().putString("custom_device_name", "  客厅电视 ")
                .putString("lan_search_mode", PublishMode.DISALLOW.label)
                .putString("video_end_behavior", EndAction.EXIT.label)
                .putBoolean("video_quality_enhancement_enabled", true).commit();

        SessionConfig config = ReceiverUiUtils.createReceiverConfig(context, store);

        assertEquals("客厅电视", config.name);
        assertEquals("directed publishing is the receiver's visibility 3", 3, config.concurrency);
        assertEquals("exit is the runtime's hold 2", 2, config.pollCount);
        assertTrue(config.cacheEnabled);
        assertNotEquals("no consent given: the runtime must not admit casts", 3, config.streamType.code());
    }
}
