package cast.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cast.ReceiverSettings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private static JSONObject body(String response) throws Exception {
        return new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void aVerboseReceiverAnswersTheStateCacheRoute() throws Exception {
        String response = get(handler(true, ""), "/debug/state-cache");
        assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        JSONObject state = body(response);
        assertTrue(state.getBoolean("enabled"));
        assertEquals(-1L, state.getLong("ageMs"));
        assertEquals(0L, state.getLong("extensionRejected"));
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

    @Test
    public void emptySnapshotsAreWrittenAsWellFormedJson() throws Exception {
        JSONObject nativeStats = new JSONObject(DebugHttpHandler.nativeStatsJson(null));
        assertFalse(nativeStats.getBoolean("modulePackaged"));
        assertEquals(0, nativeStats.getInt("audioTimeStretchRequestedRateMilli"));
        assertEquals(0, nativeStats.getJSONObject("videoPipeline").length());
        assertTrue(nativeStats.isNull("audioPcmReanchor"));
        JSONObject diagnostics = new JSONObject(DebugHttpHandler.diagnosticsJson(null, null));
        assertFalse(diagnostics.getBoolean("enabled"));
        assertEquals("idle", diagnostics.getJSONObject("liveRecoveryFeedback").getString("status"));
        assertEquals("none", diagnostics.getJSONObject("mediaClock").getString("clockSource"));
        assertEquals("unavailable", DebugHttpHandler.dropPolicyState(app.capability.SessionConfig2.DEFAULT));
    }
}
