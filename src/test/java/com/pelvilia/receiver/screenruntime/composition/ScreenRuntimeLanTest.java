package com.pelvilia.receiver.screenruntime.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import app.access.LanListener;
import app.cache.net.ReceiverRuntime;
import app.cache.net.RuntimeSessionBridge;
import app.cache.net.SessionController;
import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackRequest;
import app.capability.PlaybackSession;
import app.capability.SessionFlags;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.ReceiverEndpoint;
import app.cast.dlna.ProjectionSession;
import app.media.MediaController;
import app.runtime.control.RequestContext;
import app.task2.SystemPlayer;
import com.jalrobex.labi.cast.receiver.AppProcess;
import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Screen Runtime on the live-ffi stand-in: an authenticated owner create opens the LAN
 * listener, the owner's controller attaches with its bootstrap token and drives access links and a
 * party over framed JSON; the runtime comes back from its files after a reinstall.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRuntimeLanTest {
    @After
    public void uninstall() {
        ScreenRuntimeProductComposition.uninstall();
        AppProcess.reset();
    }

    private static JSONObject command(JSONObject bootstrap, long sequence, String capability, String name, JSONObject payload)
            throws Exception {
        JSONObject identity = new JSONObject().put("messageId", "m-" + sequence).put("capabilityId", capability)
                .put("operationId", "op-" + sequence).put("businessSessionId", "party-1").put("receiverGeneration", 5L)
                .put("sequence", sequence);
        return new JSONObject().put("profile", "runtime-controller-route/1").put("controllerId", "phone-owner")
                .put("route", bootstrap.getJSONObject("route")).put("command", new JSONObject().put("identity", identity)
                        .put("name", name).put("deadlineEpochMs", System.currentTimeMillis() + 30_000L).put("payload", payload));
    }

    /** The next frame that is not a route fact. */
    private static JSONObject answer(InputStream in) throws Exception {
        while (true) {
            JSONObject frame = new JSONObject(LanListener.readFrame(in));
            if (!"runtime-controller-fact/1".equals(frame.optString("profile"))) {
                return frame;
            }
        }
    }

    @Test
    public void anOwnerControllerDrivesTheRuntimeOverTheLanAndItSurvivesARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenRuntimeProductComposition.install(app);
        long now = System.currentTimeMillis();
        JSONObject create = new JSONObject().put("profile", "runtime-owner-session-create/1").put("requestId", "req-1")
                .put("operationId", "op-create").put("eventId", "ev-1").put("businessSessionId", "party-1")
                .put("publisherId", "pub-1").put("ownerSubjectId", "user-1").put("ownerControllerId", "phone-owner")
                .put("receiverGeneration", 5L).put("createdAtEpochMs", now).put("deadlineEpochMs", now + 20_000L)
                .put("expiresAtEpochMs", now + 3_600_000L).put("bootstrapTtlMs", 60_000L).put("resumeTtlMs", 600_000L);
        String message = new JSONObject().put("type", "runtime_owner_session_create").put("protocol", "cast-session/1")
                .put("sessionId", "sender-1").put("senderGeneration", 3L).put("requestId", "req-1").put("request", create).toString();
        JSONObject reply = new JSONObject(ScreenRuntimeProductComposition.handleAuthenticatedOwnerSessionCreate(
                message, "sender-1", 3L, 5L, "epoch-1", 7L, 1L)).getJSONObject("reply");
        assertTrue(reply.toString(), reply.getBoolean("accepted"));
        JSONObject bootstrap = reply.getJSONObject("ownerBootstrap");
        assertTrue(new File(app.getNoBackupFilesDir(), "screen-runtime/runtime-core-v1.json").isFile());

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), reply.getInt("lanPort"))) {
            socket.setSoTimeout(10_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            JSONObject route = bootstrap.getJSONObject("route");
            LanListener.writeFrame(out, new JSONObject().put("profile", "runtime-controller-hello/1")
                    .put("controllerId", "phone-owner").put("routeId", route.getString("routeId"))
                    .put("routeGeneration", route.getLong("routeGeneration")).put("mode", "attach")
                    .put("request", new JSONObject().put("businessSessionId", "party-1").put("controllerId", "phone-owner")
                            .put("bootstrapToken", bootstrap.getString("bootstrapToken"))).toString());
            JSONObject hello = answer(in);
            assertTrue(hello.toString(), hello.getBoolean("accepted"));
            assertEquals("party-1", hello.getString("businessSessionId"));

            JSONObject descriptor = new JSONObject().put("linkId", "link-1").put("businessSessionId", "party-1")
                    .put("receiverGeneration", 5L).put("expiresAtEpochMs", now + 600_000L);
            LanListener.writeFrame(out, command(bootstrap, 1, "runtime.accessLink.v1", "runtime.accessLink.create.v1",
                    new JSONObject().put("controllerId", "phone-owner").put("issuerControllerId", "phone-owner")
                            .put("descriptor", descriptor).put("redemptionToken", "guest-token")).toString());
            assertEquals("ACCEPTED", answer(in).getJSONObject("result").getString("outcome"));
            LanListener.writeFrame(out, command(bootstrap, 2, "runtime.accessLink.v1", "runtime.accessLink.revoke.v1",
                    new JSONObject().put("controllerId", "phone-owner").put("businessSessionId", "party-1")
                            .put("receiverGeneration", 5L).put("linkId", "link-1")).toString());
            JSONObject revoked = answer(in).getJSONObject("result");
            assertTrue(revoked.toString(), revoked.getJSONObject("payload").getBoolean("revoked"));

            LanListener.writeFrame(out, command(bootstrap, 3, "runtime.party.v1", "runtime.party.start.v1",
                    new JSONObject().put("controllerId", "phone-owner").put("participantId", "host-1")
                            .put("experienceId", "party-main")).toString());
            assertEquals("ACCEPTED", answer(in).getJSONObject("result").getString("outcome"));
            // The Owner Host's attach reaches the controller before the party's public state.
            JSONObject fact = new JSONObject(LanListener.readFrame(in));
            assertEquals("runtime.interaction.controller.v2", fact.getJSONObject("fact").getString("name"));
            do {
                fact = new JSONObject(LanListener.readFrame(in));
            } while (!"runtime.party.publicState.v1".equals(fact.getJSONObject("fact").getString("name")));
            // The party's surfaces are published off the command thread: the entry scene has none.
            String party = ScreenRuntimeProductComposition.partySurfaceDiagnosticsJson();
            for (long end = System.currentTimeMillis() + 5_000L; !party.contains("welcome") && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                party = ScreenRuntimeProductComposition.partySurfaceDiagnosticsJson();
            }
            assertEquals("SCENE_WITHOUT_SURFACES", new JSONObject(party).getString("status"));

            // A frame over the 64 KiB limit ends the connection.
            out.write(new byte[] {0, 2, 0, 0});
            out.flush();
            assertEquals(-1, in.read());
        }

        ScreenRuntimeProductComposition.uninstall();
        ScreenRuntimeProductComposition.install(app);
        assertTrue(ScreenRuntimeProductComposition.platformBridge.readSnapshot("party-1").isActive());
        assertEquals("phone-owner", ScreenRuntimeProductComposition.platformBridge.readController("party-1", "phone-owner").controllerId);
    }

    @Test
    public void anOwnerCreateOnTheSessionChannelIsAnsweredUnderTheInvitesRevision() throws Exception {
        // Step 8 of the app start installed the runtime and handed the runtime its owner-create handler.
        SessionController controller = ReceiverRuntime.INSTANCE.statusPublisher;
        controller.invite = new ReceiverEndpoint("req-1", "sender-1", "Living room", "", "Title", "", "video", "exo",
                "session-1", "tcp://127.0.0.1:4050", "cast-session/1", "token-1", 1, false, "", false, false, 1,
                3L, 7L, "video", 1000L, 8000L, 1);
        controller.nextSeq = 12L;
        String create = "{\"type\":\"runtime_owner_session_create\",\"protocol\":\"cast-session/1\",\"sessionId\":\"session-1\","
                + "\"senderGeneration\":3,\"requestId\":\"req-9\",\"request\":{\"requestId\":\"req-9\"}}";
        JSONObject reply = new JSONObject(ReceiverRuntime.INSTANCE.recoveryTaskA.handleOwnerCommand(controller, create));
        assertEquals("runtime_owner_session_create_result", reply.getString("type"));
        assertEquals(3L, reply.getLong("senderGeneration"));
        assertEquals(7L, reply.getLong("mediaRevision"));
        assertEquals(12L, reply.getLong("eventSeq"));
    }

    /** A runtime media operation's playback fact carries the playing media's duration beside its position. */
    @Test
    public void aPlaybackFactOfAPlayingOperationCarriesTheMediaDuration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uri = "http://media.test/music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(120_000, 0));
        ReceiverRuntime runtime = new ReceiverRuntime();
        PlaybackSession session = runtime.playbackSession = new PlaybackSession();
        SystemPlayer player = new SystemPlayer(app);
        session.setAdapter(player);
        MediaSourceBuilder builder = new MediaSourceBuilder();
        builder.uri = uri;
        builder.type = MediaType.AUDIO;
        MediaSource2 song = builder.build();
        session.prepare(PlaybackRequest.fromSource(song), 1.0F, false, SessionFlags.EMPTY, SessionFlags.EMPTY);
        session.play(SessionFlags.EMPTY, false);
        for (int i = 0; i < 20; i++) {
            shadowOf(player.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A stopped executor: the runtime's state events schedule no flush of their own.
        ThreadPoolExecutor stopped = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        stopped.shutdown();
        AndroidRuntimeMediaAdapter adapter = new AndroidRuntimeMediaAdapter(new RuntimeSessionBridge(runtime, 7),
                new MediaController(null), stopped);
        ProjectionSession operation = new ProjectionSession(new RequestContext(5L, 1L, "m-1", "runtime.media.v1", "op-1", "party-1"),
                "presentation-1", 1L, new OperationKey(1L, "rtm-1"), "fingerprint", "audio", song, true);
        adapter.activeOperations.put(operation.sessionKey, operation);
        adapter.publishPlayback(operation, new OperationResult(operation.receiverInfo, 1L, "", 5, "", "", true));
        assertEquals(120_000L, new JSONObject(operation.status).getLong("durationMs"));
    }
}
