package cast.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;
import app.cast.ReceiverSettings;
import app.task2.SystemPlayer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        JSONObject diagnostics = diagnostics(service);
        assertEquals("Cast Receiver", diagnostics.getString("deviceName"));
        assertEquals("IDLE", diagnostics.getString("playbackState"));
        assertFalse(diagnostics.getJSONObject("rtsp").getBoolean("enabled"));
        assertEquals(-1, diagnostics.getJSONObject("rtsp").getInt("lastNackPid"));
        assertFalse(diagnostics.getJSONObject("nativeRtsp").getBoolean("modulePackaged"));
        assertTrue(diagnostics.getJSONObject("nativeRtsp").isNull("audioPcmReanchor"));
        assertFalse(diagnostics.getJSONObject("serviceHealth").getBoolean("httpRunning"));
    }

    private static JSONObject diagnostics(PlayerHandle service) throws Exception {
        DebugHttpHandler debug = service.routeState.debugHttpHandler;
        // The snapshot is built on the cache's own thread; until then the route answers 503.
        String response = get(debug, "/debug/diagnostics");
        for (int i = 0; i < 50 && !response.startsWith("HTTP/1.1 200 "); i++) {
            Thread.sleep(100L);
            response = get(debug, "/debug/diagnostics");
        }
        assertTrue(response, response.startsWith("HTTP/1.1 200 "));
        return new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void theDiagnosticsPhaseOfAPlayingMediaIsPlaying() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "http://media.test/music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(120_000, 0));
        PlaybackSession session = new PlaybackSession();
        SystemPlayer player = new SystemPlayer(app);
        session.setAdapter(player);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = uri;
        builder.type = MediaType.AUDIO;
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        for (int i = 0; i < 20; i++) {
            shadowOf(player.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        session.publishState();
        PlayerHandle service = new PlayerHandle(app, session, true, null, null, null);
        ReceiverSettings settings = new ReceiverSettings();
        settings.verbose = true;
        service.settings = settings;
        service.prepare();
        JSONObject diagnostics = diagnostics(service);
        assertEquals("PLAYING", diagnostics.getString("playbackState"));
        assertEquals("PLAYING", diagnostics.getJSONObject("session").getString("phase"));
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
