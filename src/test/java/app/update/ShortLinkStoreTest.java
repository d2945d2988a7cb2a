package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** QR short links: the link the service issued is kept for the home screen's QR code and checked against its code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShortLinkStoreTest {

    @Test
    public void savedLinkIsReadBackAndAnIncompleteOneIsNotSaved() {
        Application app = RuntimeEnvironment.getApplication();
        ShortLinkStore store = new ShortLinkStore(new LegalAcceptanceStore(app));
        String url = ShortLinkConfig.BASE_URL + "K7Q2";
        store.saveShortLink(new ReleaseInfo(1, "payload-hash", url, "K7Q2", 90_000L, 600, 300, 1_000L, ""));
        store.saveShortLink(new ReleaseInfo(1, "other-hash", "", "ZZZZ", 1L, 1, 1, 1L, ""));

        ReleaseInfo saved = new LegalAcceptanceStore(app).qrShortLink();
        assertEquals("payload-hash", saved.title);
        assertEquals(url, saved.subtitle);
        assertEquals("K7Q2", saved.detail);
        assertEquals(90_000L, saved.durationMs);
        assertEquals(600, saved.priority);
        assertEquals(300, saved.versionCode);
        assertEquals(1_000L, saved.timeoutMillis);
        assertTrue(ShortLinks.isShortUrlFor(saved.subtitle, saved.detail));
        assertFalse(ShortLinks.isShortUrlFor(saved.subtitle, "ZZZZ"));
        assertFalse(ShortLinks.isShortUrlFor(url.replace("https:", "http:"), "K7Q2"));
    }
}
