package cast.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cast.ReceiverSettings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The DLNA server's /debug/* routes, as DlnaHttpServer hands a parsed request to the handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DebugHttpHandlerTest {
    private static String get(DebugHttpHandler handler, String path) {
        return handler.handleDebugRequest(SsdpMessage.parse("GET " + path + " HTTP/1.1\r\nHost: tv\r\n\r\n"), 49152);
    }

    private static DebugHttpHandler handler(boolean verbose, String token) {
        ReceiverSettings settings = new ReceiverSettings();
        settings.verbose = verbose;
        settings.label = token;
        return new DebugHttpHandler(settings, null, null, null, null);
    }

    @Test
    public void aVerboseServiceAnswersTheDiagnosticsSnapshot() throws Exception {
        PlayerHandle service = new PlayerHandle(RuntimeEnvironment.getApplication(), null, true, null, null, null);
        ReceiverSettings settings = new ReceiverSettings();
        settings.verbose = true;
        service.settings = settings;
        service.prepare();
        service.refreshStatus();
        DebugHttpHandler debug = service.routeState.debugHttpHandler;
        // The snapshot is built on the cache's own thread; until then the route answers 503.
        String response = get(debug, "/debug/diagnostics");
        for (int i = 0; i < 50 && !response.startsWith("HTTP/1.1 200 "); i++) {
            Thread.sleep(100L);
            response = get(debug, "/debug/diagnostics");
        }
        assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        JSONObject diagnostics = new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
        assertEquals("Cast Receiver", diagnostics.getString("deviceName"));
        assertEquals("IDLE", diagnostics.getString("playbackState"));
        assertFalse(diagnostics.getJSONObject("rtsp").getBoolean("enabled"));
        assertEquals(-1, diagnostics.getJSONObject("rtsp").getInt("lastNackPid"));
        assertFalse(diagnostics.getJSONObject("nativeRtsp").getBoolean("modulePackaged"));
        assertTrue(diagnostics.getJSONObject("nativeRtsp").isNull("audioPcmReanchor"));
        assertFalse(diagnostics.getJSONObject("serviceHealth").getBoolean("httpRunning"));
    }

    @Test
    public void debugRoutesNeedVerboseAndTheExactToken() {
        assertTrue(get(handler(false, ""), "/debug/state-cache").startsWith("HTTP/1.1 404 "));
        DebugHttpHandler guarded = handler(true, "abc");
        assertTrue(get(guarded, "/debug/threads?token=ab").startsWith("HTTP/1.1 403 "));
        assertTrue(get(guarded, "/debug/threads?token=abcd").startsWith("HTTP/1.1 403 "));
        String answer = get(guarded, "/debug/threads?token=abc");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 ") && answer.endsWith("available=false\nreason=passive-thread-snapshot-unavailable\n"));
    }
}
