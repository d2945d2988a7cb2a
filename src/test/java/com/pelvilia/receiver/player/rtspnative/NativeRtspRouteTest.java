package com.pelvilia.receiver.player.rtspnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.PlayerAdapter;
import app.capability.SessionFlags;
import cast.route.AdapterProvider;
import cast.route.RouteSelector;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;

import exec.PayloadPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Route 2 as CastReceiver switches to it for a self-live RTSP cast, on the arm64-v8a device the native runtime needs.
 * A sandbox of its own (instrumentedPackages), so the ABI set here is the one JniNativeRtspBridge reads when it loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.pelvilia.receiver.player.rtspnative")
public class NativeRtspRouteTest {

    @Before
    public void presentTheDeviceAbi() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
    }

    /**
     * From the legacy route the cast switches to route 2 and its native session starts (BUFFERING); a stop ends it,
     * the route goes back to the legacy player (the native player is released), and the next cast opens a new session.
     */
    @Test
    public void aLiveCastRunsOnANativeSessionAndTheNextCastOpensAnother() throws Exception {
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(new LegacyExoPlayer(RuntimeEnvironment.getApplication()));
        RouteSelector routes = new RouteSelector(session);
        routes.providers.add(new NativeRtspAdapterProvider(RuntimeEnvironment.getApplication()));
        routes.providers.add(new AdapterProvider() {
            @Override
            public PlayerAdapter createAdapter() {
                return new LegacyExoPlayer(RuntimeEnvironment.getApplication());
            }

            @Override
            public int getRouteType() {
                return 3;
            }
        });

        NativeRtspPlayer first = cast(session, routes, "rtsp://192.168.77.3:8554/screen");
        session.requestStop(SessionFlags.EMPTY);
        await(() -> session.getPlaybackState() == 8);

        routes.connectRoute(3);
        await(() -> !session.adapterReleasePending && first.releaseFinished);
        assertEquals(3, session.adapterKind);

        NativeRtspPlayer second = cast(session, routes, "rtsp://192.168.77.3:8554/screen");
        assertNotEquals(first.sessionId, second.sessionId);
        second.release();
    }

    /**
     * The cast's Opus audio, as the native session hands it over (its config, then packets), opens the audio
     * pipeline's output track while no video frame has anchored the clock yet; the device loop is not held.
     */
    @Test
    public void aLiveCastsAudioOpensItsOutputTrack() throws Exception {
        PlaybackSession session = new PlaybackSession();
        session.setAdapter(new LegacyExoPlayer(RuntimeEnvironment.getApplication()));
        RouteSelector routes = new RouteSelector(session);
        routes.providers.add(new NativeRtspAdapterProvider(RuntimeEnvironment.getApplication()));
        NativeRtspPlayer player = cast(session, routes, "rtsp://192.168.77.3:8554/screen");
        ArrayDeque<PayloadPacket> pending = new ArrayDeque<>();
        player.handleEvent(player.sessionId, player.generation, new PayloadPacket(NativeRtspPlayer.EVENT_AUDIO_CONFIG, 2,
                48000, 16, 0, 0L, 0, 0, "audio/opus".getBytes(StandardCharsets.UTF_8), new byte[0]), player.estimator, pending);
        for (int i = 0; i < 5; i++) {
            player.handleEvent(player.sessionId, player.generation, new PayloadPacket(NativeRtspPlayer.EVENT_AUDIO_SAMPLE, 2,
                    48000, 16, 0, 1_000_000L + i * 20_000L, 0, 0, new byte[] {1}, new byte[0]), player.estimator, pending);
        }
        await(() -> player.audioPipeline.audioTrack != null);
        player.release();
    }

    private static NativeRtspPlayer cast(PlaybackSession session, RouteSelector routes, String uri) throws Exception {
        routes.connectRoute(2);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = uri;
        builder.type = MediaType.RTSP;
        session.prepare(PlaybackRequest.fromSource(builder.build()), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        await(() -> session.getPlaybackState() == 4);
        assertEquals(2, session.adapterKind);
        NativeRtspPlayer player = (NativeRtspPlayer) session.adapter;
        assertTrue(player.sessionId != 0L);
        return player;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20L);
        }
        assertTrue(condition.getAsBoolean());
    }
}
