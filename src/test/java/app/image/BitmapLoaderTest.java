package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** How a photo fetch reads the sender's answer: 503 waits from the retry headers, other errors fail. */
public class BitmapLoaderTest {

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
}
