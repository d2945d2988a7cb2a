package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.playback.Resolution;
import app.task2.PositionTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * How a photo fetch reads the sender's answer: 503 waits from the retry headers, other errors fail;
 * how much memory the next decode may take beside the shown photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapLoaderTest {

    /** The live heap figures read as a 100,000,000-byte limit with 44,000,000 bytes left, the same on every machine. */
    @Implements(value = PositionTracker.class, isInAndroidSdk = false)
    public static class ShadowHeap {
        @Implementation
        protected static PositionTracker memorySnapshot() {
            return new PositionTracker(100_000_000L, 44_000_000L, 7);
        }
    }

    private static HttpURLConnection answer(int status, String... headers) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i + 1 < headers.length; i += 2) {
            fields.put(headers[i], headers[i + 1]);
        }
        return new HttpURLConnection(new URL("http://127.0.0.1/photo.jpg")) {
            @Override public int getResponseCode() { return status; }
            @Override public String getHeaderField(String name) { return fields.get(name); }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
    }

    private static DeferredAssetException deferred(HttpURLConnection connection) throws IOException {
        try {
            BitmapLoader.checkResponse(connection);
        } catch (DeferredAssetException expected) {
            return expected;
        }
        fail("a 503 must ask for a retry");
        return null;
    }

    @Test
    public void unavailableAnswersWaitWithinTheRetryBounds() throws IOException {
        DeferredAssetException asset = deferred(answer(503, "X-Cast-Deferred-Asset", "1", "X-Cast-Retry-After-Ms", "50"));
        assertTrue(asset.retryable);
        assertEquals(100L, asset.waitMs);
        // Without the deferred-asset flag the millisecond header is ignored; seconds are capped.
        DeferredAssetException plain = deferred(answer(503, "X-Cast-Retry-After-Ms", "400", "Retry-After", "2"));
        assertFalse(plain.retryable);
        assertEquals(1000L, plain.waitMs);
        assertEquals(300L, deferred(answer(503, "Retry-After", "Wed, 21 Oct 2026 07:28:00 GMT")).waitMs);

        BitmapLoader.checkResponse(answer(200));
        try {
            BitmapLoader.checkResponse(answer(404));
            fail("a 404 is not retried");
        } catch (HttpStatusException expected) {
            // the photo fails at once
        }
    }

    /**
     * A 2000x1250 photo (10,000,000 bytes decoded) while a 1280x720 one (3,686,400 bytes) is shown:
     * the policy keeps it whole (FULL), so the doubled next-bytes figure (20,000,000 and a 5,000,000
     * workspace) must fit beside all of it and the 20,000,000 reserve in the 44,000,000 left; it does
     * not, where protecting only a 1280x720 bridge (1,843,200) would have let it.
     */
    @Test
    @Config(shadows = ShadowHeap.class)
    public void aKeptPhotoCountsWhollyAgainstTheNextDecode() {
        BitmapLoader loader = new BitmapLoader(new ImageView(RuntimeEnvironment.getApplication()), null);
        Coordinator doubleBuffer = new Coordinator(1, true, true);
        loader.applyBitmap(loader.generation, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888), doubleBuffer);

        ImageLoadParams info = loader.resolvePolicy("image/jpeg", 1, 2000, 1250, new Resolution(3840, 2160),
                doubleBuffer, true, "photo", System.nanoTime());
        assertEquals(2, info.retention);
        assertEquals(3_686_400L, info.rangeStart);
        assertEquals(10_000_000L, info.rangeEnd);
    }
}
