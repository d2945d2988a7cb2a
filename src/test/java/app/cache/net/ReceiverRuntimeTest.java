package app.cache.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.update.LegalAcceptanceStore;
import app.update.PlaybackEventListener;
import app.update.PlayerType;
import app.update.ReceiverUiUtils;
import cast.extension.DlnaHttpServer;
import cast.extension.PlayerHandle;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The receiver runtime: a start with a config brings up the receiver and its DLNA server, release takes them down. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiverRuntimeTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20L);
        }
    }

    @Test
    public void startsTheReceiverAndReleasesIt() throws InterruptedException {
        ReceiverRuntime runtime = new ReceiverRuntime();
        SessionConfig config = new SessionConfig();
        config.setName("Test TV");
        runtime.start(RuntimeEnvironment.getApplication(), config);
        await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
        assertTrue(runtime.running);
        assertNotNull(runtime.runtimeShell);
        DlnaHttpServer server = runtime.currentService().httpServer;
        assertTrue(server.isRunning());
        assertEquals("public", runtime.getPublishInfo().mode);

        runtime.release();
        await(() -> !server.isRunning());
        assertNull(runtime.runtimeShell);
        assertFalse(server.isRunning());
    }

    @Test
    public void aReleasedRuntimeStartsAgainAndAnInviteReachesTheSendersSessionChannel() throws Exception {
        ReceiverRuntime runtime = new ReceiverRuntime();
        try (ServerSocket control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The discovery service, the last host, released it; the home screen starts it again in the same process.
            runtime.start(RuntimeEnvironment.getApplication(), new SessionConfig());
            await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
            runtime.release();
            runtime.start(RuntimeEnvironment.getApplication(), new SessionConfig());
            await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
            String answer = runtime.currentService().routeState.soapUtils.dispatch(
                    "urn:schemas-pelvilia-com:service:CastExtension:2#StartProjectionInvite",
                    "<RequestId>req-2</RequestId><SessionId>s-2</SessionId><SenderGeneration>1</SenderGeneration>"
                            + "<MediaRevision>1</MediaRevision><SessionControlUrl>tcp://127.0.0.1:" + control.getLocalPort()
                            + "</SessionControlUrl><SessionControlProtocol>cast-session/1</SessionControlProtocol>"
                            + "<SessionControlToken>t</SessionControlToken>");
            assertTrue(answer, answer.contains("<Status>ACCEPTED_PREPARING_UI</Status>"));
            control.setSoTimeout(5000);
            try (Socket channel = control.accept()) {
                assertTrue("the receiver connects to the sender's session channel", channel.isConnected());
            }
        } finally {
            runtime.release();
        }
    }

    @Test
    public void afterASecondStartAnInviteIsAcceptedAndThePlayerScreenTakesItsState() throws InterruptedException {
        ReceiverRuntime runtime = ReceiverRuntime.INSTANCE;
        try {
            runtime.start(RuntimeEnvironment.getApplication(), new SessionConfig());
            await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
            // Each start (the player screen, the discovery service, a setting) keeps the receiver available.
            runtime.start(RuntimeEnvironment.getApplication(), new SessionConfig());
            String answer = runtime.currentService().routeState.soapUtils.dispatch(
                    "urn:schemas-pelvilia-com:service:CastExtension:2#StartProjectionInvite",
                    "<RequestId>req-1</RequestId><SessionId>s-1</SessionId><SenderGeneration>1</SenderGeneration>"
                            + "<MediaRevision>1</MediaRevision><SessionControlUrl>tcp://127.0.0.1:9</SessionControlUrl>"
                            + "<SessionControlProtocol>cast-session/1</SessionControlProtocol><SessionControlToken>t</SessionControlToken>");
            assertTrue(answer, answer.contains("<Status>ACCEPTED_PREPARING_UI</Status>"));
            // The invite has no media yet: the player screen gets the runtime's state without a session.
            PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).get();
            new PlaybackEventListener(activity).onEvent(runtime.currentState());
            assertTrue("past its start deadline a screen without media closes", activity.isFinishing());
        } finally {
            runtime.release();
        }
    }

    @Test
    public void eachRenameRestartsTheDlnaServiceUnderTheNewName() throws Exception {
        ReceiverRuntime runtime = new ReceiverRuntime();
        try {
            for (String name : new String[] {"Living room TV", "Study TV", "Bedroom TV"}) {
                SessionConfig config = new SessionConfig();
                config.setName(name);
                runtime.start(RuntimeEnvironment.getApplication(), config);
                String[] description = {""};
                await(() -> {
                    PlayerHandle service = runtime.currentService();
                    description[0] = service == null || !service.httpServer.isRunning() ? "" : deviceDescription(service);
                    return description[0].contains("<friendlyName>" + name + "</friendlyName>");
                });
                assertTrue(description[0], description[0].contains("<friendlyName>" + name + "</friendlyName>"));
            }
        } finally {
            runtime.release();
        }
    }

    private static String deviceDescription(PlayerHandle service) {
        try (InputStream in = new URL("http://127.0.0.1:" + service.httpServer.getPort() + "/device.xml").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void thePlayerSettingChoosesTheVideoRouteOfTheRunningReceiver() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        LegalAcceptanceStore store = new LegalAcceptanceStore(app);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://127.0.0.1:9/a.mp4")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ReceiverRuntime runtime = new ReceiverRuntime();
        try {
            store.prefs.delegate.edit().putString("preferred_player_route", PlayerType.SYSTEM.label).commit();
            runtime.start(app, ReceiverUiUtils.createReceiverConfig(app, store));
            await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
            loadVideo(runtime, "http://127.0.0.1:9/a.mp4");
            assertEquals("SystemPlayer", 5, runtime.playbackSession.getAdapterKind());
            // A change reaches the running receiver as the settings page's start does.
            store.prefs.delegate.edit().putString("preferred_player_route", PlayerType.EXO.label).commit();
            runtime.start(app, ReceiverUiUtils.createReceiverConfig(app, store));
            await(() -> runtime.runtimeShell.settings.retryCount == 3);
            loadVideo(runtime, "http://127.0.0.1:9/b.mp4");
            assertEquals("LEGACY_EXO", 3, runtime.playbackSession.getAdapterKind());
        } finally {
            runtime.release();
        }
    }

    private static void loadVideo(ReceiverRuntime runtime, String uri) {
        runtime.currentService().routeState.soapUtils.dispatch("urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI",
                "<InstanceID>0</InstanceID><CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSenderStopHoldsTheSessionInGraceThenStopsIt() throws InterruptedException {
        ReceiverRuntime runtime = new ReceiverRuntime();
        runtime.start(RuntimeEnvironment.getApplication(), new SessionConfig());
        await(() -> { synchronized (runtime) { return !runtime.startInFlight; } });
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "http://127.0.0.1/v.mp4";
        builder.type = MediaType.VIDEO;
        MediaSource2 video = builder.build();
        RuntimeSessionBridge bridge = runtime.receiverEventCallback;
        try {
            bridge.onProtocolReceived("DLNA_AVTRANSPORT", "SetAVTransportURI", video);
            bridge.onEvent("DLNA_AVTRANSPORT", "Stop", video, "SENDER_STOP");
            ReceiverState stopping = runtime.receiverStateStore.getState();
            assertEquals(13, stopping.phase);
            long graceMs = runtime.receiverStateStore.stopDecision.delayMs;
            assertTrue(graceMs > 0L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(graceMs));
            ReceiverState stopped = runtime.receiverStateStore.getState();
            assertEquals(stopping.generation, stopped.generation);
            assertEquals(14, stopped.phase);
        } finally {
            runtime.release();
        }
    }

    @Test
    public void theExitSettingLeavesACompletedVideoAfterItsHold() throws InterruptedException {
        ReceiverRuntime runtime = new ReceiverRuntime();
        SessionConfig config = new SessionConfig();
        config.pollCount = 2;
        runtime.start(RuntimeEnvironment.getApplication(), config);
        await(() -> runtime.receiverStateStore.displayMode == 2);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = "http://127.0.0.1/v.mp4";
        builder.type = MediaType.VIDEO;
        MediaSource2 video = builder.build();
        RuntimeSessionBridge bridge = runtime.receiverEventCallback;
        try {
            bridge.onProtocolReceived("DLNA_AVTRANSPORT", "SetAVTransportURI", video);
            bridge.onPlayerFact(2, 3, 5L, video);
            bridge.onPlayerFact(5, 3, 5L, video);
            bridge.recordSummary(5L, 0L, 0L, 0L, "first-frame", video, true);
            bridge.onPlayerFact(9, 3, 5L, video);
            assertEquals(15, runtime.receiverStateStore.getState().phase);
            assertTrue(runtime.completionGeneration > 0L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(runtime.receiverStateStore.getHoldSetting().timeoutMillis));
            assertEquals(0L, runtime.completionGeneration);
            assertEquals("completion-exit", runtime.shellState.detail);
        } finally {
            runtime.release();
        }
    }

    @Test
    public void aDisabledConfigLeavesNoReceiverBehind() {
        ReceiverRuntime runtime = new ReceiverRuntime();
        SessionConfig config = new SessionConfig();
        config.autoStart = false;
        try {
            runtime.start(RuntimeEnvironment.getApplication(), config);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Receiver service is disabled.", expected.getMessage());
        }
        assertNull(runtime.runtimeShell);
    }
}
