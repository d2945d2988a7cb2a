/*
 * Builds, publishes and tears down a single process-wide set of runtime services held in static
 * fields, and exposes synchronized entry points that forward to them. install constructs every
 * service into locals and checks that the combined capability registry satisfies seven required
 * ids. Only then does it copy the locals into the static fields; on failure it closes what it
 * built and rethrows. Each accessor copies the field it needs into a local and then throws
 * IllegalStateException or falls back when that field is null, so callers must run install first.
 * uninstall closes the services and nulls the fields, which lets install run again, and the LAN
 * listener has its own start and stop lifecycle on top of an installed graph.
 */
package com.pelvilia.receiver.screenruntime.composition;

import app.playback.DummyPlayerComponents;

import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CommandOptions;
import app.runtime.control.ConnectionTarget;
import control.DisplayTarget;
import app.runtime.control.CapabilityRegistry;

import app.access.QrOverlay;
import app.access.CommandRouter;
import app.access.PartyProjectionPublisher;
import app.access.LanListener;
import app.access.AccessLinkService;
import app.access.CastSessionOwner;

import audio.NativeRtspAudioOutput;

import app.session.InteractionEngine;

import R.RuntimeCoreHandler;
import R.RuntimeIdentifiers;

import app.state.AccessLinkStateStore;


import app.task.RuntimeStateHolder;

import app.media.MediaController;

import app.party.PartyRuntime;

import app.gateway.LanGateway;

import app.collections.FrozenList;

import android.content.Context;
import android.view.ViewGroup;

import com.pelvilia.receiver.screenruntime.accesslink.AccessLinkClient;
import com.pelvilia.receiver.screenruntime.accesslink.CommandRequest;
import com.pelvilia.receiver.screenruntime.castadapter.AndroidRuntimeMediaAdapter;
import com.pelvilia.receiver.screenruntime.controllerauthority.ControllerAuthorityClient;
import com.pelvilia.receiver.screenruntime.display.RuntimeSurfaceEngine;
import com.pelvilia.receiver.screenruntime.host.ScreenRuntimeHost;
import com.pelvilia.receiver.screenruntime.platform.AndroidRuntimeCorePlatformAdapter;
import com.pelvilia.receiver.screenruntime.play.PlayRuntimeService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Product composition owns the runtimePreview service graph and its explicit lifecycle. */
public final class ScreenRuntimeProductComposition {
    /**
     * Doubles as the installed flag: install returns early while it is non-null, and uninstall
     * clears it.
     */
    public static RuntimeCoreHandler platformBridge;
    public static AndroidRuntimeCorePlatformAdapter platformAdapter;
    public static MediaController mediaBridge;
    public static AndroidRuntimeMediaAdapter mediaAdapter;
    public static InteractionEngine bindingHub;
    public static LanGateway lanGateway;
    public static PlayRuntimeService playService;
    public static PartyRuntime partyService;
    public static NativeRtspAudioOutput surfaceRouter;
    public static RuntimeSurfaceEngine surfacePort;
    public static CommandRouter surfaceRoutes;
    public static PartyProjectionPublisher partySession;
    public static QrOverlay displaySurfaceHost;
    /**
     * Built over the capability registry and the other routers; startLanListener requires it.
     */
    public static CommandRouter controllerRoutes;
    /**
     * Set only by startLanListener after a successful start, never by install.
     */
    public static LanListener lanListener;
    public static AccessLinkService previewService;
    public static CastSessionOwner ownerSessionService;

    /**
     * Fixed option sets, each passed to one service's describe call in install to build its
     * capability descriptor; they are final and shared across repeated installs.
     */
    public static final CommandOptions platformDescriptorSource =
            new CommandOptions(2_097_152L, 1_048_576L, 0, 0);
    public static final CommandOptions mediaDescriptorSource =
            new CommandOptions(524_288L, 0L, 1, 0);
    public static final CommandOptions interactionDescriptorSource =
            new CommandOptions(1_048_576L, 0L, 9, 0);
    public static final CommandOptions playDescriptorSource =
            new CommandOptions(4_194_304L, 0L, 0, 0);
    public static final CommandOptions partyDescriptorSource =
            new CommandOptions(262_144L, 131_072L, 0, 0);
    public static final CommandOptions audioDescriptorSource =
            new CommandOptions(524_288L, 0L, 0, 1);
    public static final CommandOptions surfaceDescriptorSource =
            new CommandOptions(524_288L, 0L, 1, 0);

    /**
     * Each check gets a fresh empty set, so no state carries from one check to the next. A miss
     * throws, which aborts install and triggers its rollback.
     */
    public static void requireCapability(CapabilityRegistry registry, String capabilityId) {
        if (!registry.isSatisfied(capabilityId, new HashSet<>())) {
            throw new IllegalStateException("runtimePreview capability unavailable: " + capabilityId);
        }
    }

    /**
     * Null is skipped so teardown can pass fields or locals that were never assigned. Only
     * Exception is swallowed, so an Error from close still propagates and stops any closes after
     * it.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Always targets the receiver with the fixed overlay id.
     */
    public static synchronized void attachPlaybackHost(ViewGroup hostView) {
        attachDisplaySurface(hostView, DisplayTarget.RECEIVER, "receiver-playback");
    }

    /**
     * Silently does nothing when not installed, unlike the JSON entry points, which throw.
     */
    public static synchronized void attachDisplaySurface(ViewGroup containerView, DisplayTarget displayTarget, String overlayId) {
        QrOverlay displayHost = displaySurfaceHost;
        if (displayHost != null) {
            displayHost.attach(containerView, displayTarget, overlayId);
        }
    }

    /**
     * Throws rather than returning an error string when not installed.
     */
    public static synchronized String createAccessLinkJson(String requestJson) {
        AccessLinkService preview = previewService;
        if (preview == null) {
            throw new IllegalStateException("runtimePreview is not installed");
        }
        return preview.createAccessLink(requestJson);
    }

    /**
     * Hides the overlay but keeps it; only uninstall closes it.
     */
    public static synchronized void detachPlaybackHost() {
        QrOverlay displayHost = displaySurfaceHost;
        if (displayHost != null) {
            displayHost.hide();
        }
    }

    /**
     * All arguments are forwarded unchanged and in the same order; no validation happens here.
     */
    public static synchronized String handleAuthenticatedOwnerSessionCreate(
            String sessionId, String accessLinkId, long ownerCursor,
            long ownerGeneration, String tlsSpkiSha256,
            long createdAtEpochSeconds, long expiresAtEpochSeconds) {
        CastSessionOwner owner = ownerSessionService;
        if (owner == null) {
            throw new IllegalStateException("runtimePreview Owner create is not installed");
        }
        return owner.handleCreateRequest(
                sessionId, accessLinkId, ownerCursor, ownerGeneration,
                tlsSpkiSha256, createdAtEpochSeconds, expiresAtEpochSeconds);
    }

    /**
     * Calling again while installed is a no-op, even with a different context.
     */
    public static synchronized void install(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (platformBridge != null) {
            return;
        }

        // Every service starts as a null local so the catch block closes only those actually
        // built.
        AndroidRuntimeCorePlatformAdapter nextPlatformAdapter = null;
        RuntimeCoreHandler nextPlatformBridge = null;
        MediaController nextMediaBridge = null;
        AndroidRuntimeMediaAdapter nextMediaAdapter = null;
        InteractionEngine nextBindingHub = null;
        LanGateway nextLanGateway = null;
        PlayRuntimeService nextPlayService = null;
        PartyRuntime nextPartyService = null;
        NativeRtspAudioOutput nextSurfaceRouter = null;
        RuntimeSurfaceEngine nextSurfacePort = null;
        AccessLinkService nextPreviewService = null;
        QrOverlay nextDisplaySurfaceHost = null;
        PartyProjectionPublisher nextPartySession = null;

        try {
            // The platform adapter is restored from state held through the context, and every
            // other service depends on the bridge wrapped around it.
            nextPlatformAdapter = AndroidRuntimeCorePlatformAdapter.restore(new DummyPlayerComponents(22),
                    new RuntimeIdentifiers(),
                    new RuntimeStateHolder(context));
            nextPlatformBridge = new RuntimeCoreHandler(nextPlatformAdapter);
            // The media bridge and its adapter reference each other: the adapter is created from
            // the bridge and then attached back as its delegate, so these three calls must stay in
            // this order.
            nextMediaBridge = new MediaController(nextPlatformBridge);
            nextMediaAdapter = AndroidRuntimeMediaAdapter.create(nextMediaBridge);
            nextMediaBridge.attachDelegate(nextMediaAdapter);

            nextBindingHub = InteractionEngine.create(nextPlatformBridge);
            // Both stores live in the app files directory; the controller authority store uses its
            // own file name so the two do not share a file.
            AccessLinkClient accessLinkRuntime = AccessLinkClient.open(new AccessLinkStateStore(context.getFilesDir()));
            ControllerAuthorityClient controllerRuntime =
                    ControllerAuthorityClient.open(new AccessLinkStateStore(context.getFilesDir(), "runtime-controller-authority-state-v1.json", "Controller authority"));
            nextPreviewService = new AccessLinkService(
                    accessLinkRuntime,
                    controllerRuntime,
                    nextPlatformBridge,
                    nextBindingHub);
            // Owners are reconciled right after the access link service is built, before any
            // router or listener can reach it.
            nextPreviewService.reconcileOwners();
            nextLanGateway = new LanGateway();
            nextPlayService = new PlayRuntimeService(nextPlatformBridge);
            nextPartyService = new PartyRuntime(nextPlayService, nextPlatformBridge, nextBindingHub);
            nextSurfaceRouter = new NativeRtspAudioOutput(new DummyPlayerComponents(17));
            nextSurfacePort = RuntimeSurfaceEngine.create();

            // Each of the seven services describes itself with its matching option set. The
            // descriptors form one registry that is checked here and later handed to the
            // controller routes.
            CapabilityDescriptor platformDescriptor = nextPlatformBridge.createDescriptor(platformDescriptorSource);
            CapabilityDescriptor mediaDescriptor = nextMediaBridge.describeCapability(mediaDescriptorSource);
            CapabilityDescriptor bindingDescriptor = nextBindingHub.descriptor(interactionDescriptorSource);
            CapabilityDescriptor playDescriptor = nextPlayService.describe(playDescriptorSource);
            CapabilityDescriptor partyDescriptor = nextPartyService.describe(partyDescriptorSource);
            CapabilityDescriptor surfaceRouterDescriptor = nextSurfaceRouter.describe(audioDescriptorSource);
            CapabilityDescriptor surfacePortDescriptor = nextSurfacePort.describe(surfaceDescriptorSource);
            CapabilityRegistry registry = CapabilityRegistry.fromList(Arrays.asList(
                    platformDescriptor,
                    mediaDescriptor,
                    bindingDescriptor,
                    playDescriptor,
                    partyDescriptor,
                    surfaceRouterDescriptor,
                    surfacePortDescriptor));
            // A single unsatisfied id throws, jumps to the catch block and leaves the static
            // fields untouched.
            requireCapability(registry, "runtime.core.v2");
            requireCapability(registry, "runtime.media.v1");
            requireCapability(registry, "runtime.interaction.v2");
            requireCapability(registry, "runtime.play.v1");
            requireCapability(registry, "runtime.party.v1");
            requireCapability(registry, "runtime.display.v1");
            requireCapability(registry, "runtime.surface.v1");
            // Both results below are unused.
            int hostVersion = ScreenRuntimeHost.STABILITY;
            new FrozenList(Collections.emptyList());
            // The routers, party publisher and owner session service below are built only after
            // all capability checks have passed.
            nextDisplaySurfaceHost = new QrOverlay(nextSurfaceRouter);
            // Routers are layered. The surface routes feed the party publisher, the publisher
            // feeds the play routes, and the controller routes sit on top of both the play and
            // surface routes.
            CommandRouter nextSurfaceRoutes = new CommandRouter(nextSurfacePort, nextLanGateway, nextPlatformBridge, nextBindingHub);
            nextPartySession = new PartyProjectionPublisher(nextPlatformBridge, nextBindingHub,
                    nextSurfaceRoutes, nextSurfacePort, nextPartyService);
            CommandRouter playRoutes = new CommandRouter(nextLanGateway, nextBindingHub, nextPlayService,
                    nextPartyService, nextPartySession);
            CommandRouter nextControllerRoutes = new CommandRouter(registry, playRoutes, nextBindingHub,
                    nextPreviewService, nextSurfaceRoutes);
            CastSessionOwner nextOwnerSessionService = new CastSessionOwner(
                    nextPlatformBridge,
                    new DummyPlayerComponents(13),
                    new DummyPlayerComponents(14));
            // Publication starts here, once every service has been built.
            ScreenRuntimeProductComposition.platformBridge = nextPlatformBridge;
            // Every method is synchronized on the class, so other synchronized callers never see a
            // half-published set of fields.
            platformAdapter = nextPlatformAdapter;
            mediaBridge = nextMediaBridge;
            mediaAdapter = nextMediaAdapter;
            bindingHub = nextBindingHub;
            lanGateway = nextLanGateway;
            playService = nextPlayService;
            partyService = nextPartyService;
            surfaceRouter = nextSurfaceRouter;
            surfacePort = nextSurfacePort;
            previewService = nextPreviewService;
            displaySurfaceHost = nextDisplaySurfaceHost;
            surfaceRoutes = nextSurfaceRoutes;
            partySession = nextPartySession;
            controllerRoutes = nextControllerRoutes;
            ownerSessionService = nextOwnerSessionService;
        } catch (RuntimeException | LinkageError error) {
            // Closes the built locals, latest-built first. Those never assigned are still null and
            // are skipped.
            closeQuietly(nextDisplaySurfaceHost);
            closeQuietly(nextPartySession);
            closeQuietly(nextSurfacePort);
            closeQuietly(nextSurfaceRouter);
            closeQuietly(nextPreviewService);
            closeQuietly(nextPartyService);
            closeQuietly(nextPlayService);
            closeQuietly(nextBindingHub);
            closeQuietly(nextLanGateway);
            closeQuietly(nextMediaBridge);
            closeQuietly(nextMediaAdapter);
            closeQuietly(nextPlatformAdapter);
            // The host is reset to its empty state before the original error is rethrown to the
            // caller.
            ScreenRuntimeHost.installEmpty();
            throw error;
        }
    }

    /**
     * Returns a fixed NOT_INSTALLED status instead of throwing, so diagnostics can be read at any
     * time.
     */
    public static synchronized String partySurfaceDiagnosticsJson() {
        PartyProjectionPublisher session = partySession;
        return session == null ? "{\"status\":\"NOT_INSTALLED\"}" : session.statusJson;
    }

    /**
     * The result comes straight from the surface routes; only a missing install is handled here.
     */
    public static synchronized boolean publishControllerSurfaceProjection(String stateJson, String pointerJson) {
        CommandRouter routes = surfaceRoutes;
        if (routes == null) {
            throw new IllegalStateException("runtimePreview Surface routes are not installed");
        }
        return routes.publishSurfaceProjection(stateJson, pointerJson);
    }

    public static synchronized String registerOwnerBootstrapJson(String requestJson) {
        AccessLinkService preview = previewService;
        if (preview == null) {
            throw new IllegalStateException("runtimePreview is not installed");
        }
        return preview.bootstrapOwner(requestJson);
    }

    public static synchronized String removeOwnerSessionJson(String requestJson) {
        AccessLinkService preview = previewService;
        if (preview == null) {
            throw new IllegalStateException("runtimePreview is not installed");
        }
        return preview.revokeSession(requestJson);
    }

    public static synchronized LanGateway requireLanGateway() {
        LanGateway gateway = lanGateway;
        if (gateway == null) {
            throw new IllegalStateException("runtimePreview LAN Gateway is not installed");
        }
        return gateway;
    }

    /**
     * Returned as the ConnectionTarget interface rather than the concrete engine type.
     */
    public static synchronized ConnectionTarget requireSurfacePort() {
        RuntimeSurfaceEngine port = surfacePort;
        if (port == null) {
            throw new IllegalStateException("runtimePreview Surface Port is not installed");
        }
        return port;
    }

    /**
     * Needs both the interaction engine and the platform adapter. It returns 0 without touching
     * bindings when the adapter reports no legacy migration. Otherwise it returns the engine's
     * result for the given key and custom experience id.
     */
    public static synchronized int restoreLegacyExperienceBindings(String legacyKey, String customExperienceId) {
        InteractionEngine bindings = bindingHub;
        AndroidRuntimeCorePlatformAdapter adapter = platformAdapter;
        if (bindings == null || adapter == null) {
            throw new IllegalStateException("runtimePreview is not installed");
        }
        String legacyBindings = adapter.getLegacyMigration();
        if (legacyBindings == null) {
            return 0;
        }
        return bindings.migrateLegacyBindings(legacyKey, customExperienceId, legacyBindings);
    }

    /**
     * Same flow as the experience variant, but with a default experience id and a different
     * not-installed message.
     */
    public static synchronized int restoreLegacyInteractionBindings(String legacyKey, String defaultExperienceId) {
        InteractionEngine bindings = bindingHub;
        AndroidRuntimeCorePlatformAdapter adapter = platformAdapter;
        if (bindings == null || adapter == null) {
            throw new IllegalStateException("Screen Runtime composition is not installed");
        }
        String legacyBindings = adapter.getLegacyMigration();
        return legacyBindings == null
                ? 0
                : bindings.migrateLegacyBindings(legacyKey, defaultExperienceId, legacyBindings);
    }

    /**
     * Bypasses the access link service's own methods and runs the command directly on its access
     * link client, wrapping the JSON in a CommandRequest with the argument 1.
     */
    public static synchronized String revokeAccessLinkJson(String requestJson) {
        AccessLinkService preview = previewService;
        if (preview == null) {
            throw new IllegalStateException("runtimePreview is not installed");
        }
        AccessLinkClient accessLinks = preview.accessLinkRuntime;
        return accessLinks.execute(new CommandRequest(accessLinks, requestJson, 1));
    }

    /**
     * When a listener is already running, this returns its port and ignores the new owner key and
     * preferred port.
     */
    public static synchronized int startLanListener(String ownerSpkiSha256, int preferredPort) throws IOException {
        LanGateway gateway = lanGateway;
        CommandRouter port = controllerRoutes;
        AccessLinkService preview = previewService;
        if (gateway == null || port == null || preview == null) {
            throw new IllegalStateException("runtimePreview LAN composition is not installed");
        }
        LanListener existing = lanListener;
        if (existing != null) {
            return existing.getLocalPort();
        }
        // The candidate is published only after start succeeds. On failure it is closed and the
        // field stays null, so a later call can retry.
        LanListener candidate = new LanListener(gateway, port, preview, new DummyPlayerComponents(15));
        try {
            int port2 = candidate.start(preferredPort, ownerSpkiSha256);
            lanListener = candidate;
            return port2;
        } catch (IOException | RuntimeException error) {
            candidate.close();
            throw error;
        }
    }

    /**
     * With no listener running this is a no-op. The field is cleared even if close throws an
     * Exception.
     */
    public static synchronized void stopLanListener() {
        closeQuietly(lanListener);
        lanListener = null;
    }

    /**
     * The host is emptied first, then services are closed one by one, each independently because
     * closeQuietly swallows exceptions.
     */
    public static synchronized void uninstall() {
        ScreenRuntimeHost.installEmpty();
        closeQuietly(displaySurfaceHost);
        closeQuietly(lanListener);
        closeQuietly(previewService);
        closeQuietly(partySession);
        closeQuietly(surfacePort);
        closeQuietly(surfaceRouter);
        closeQuietly(partyService);
        closeQuietly(playService);
        closeQuietly(bindingHub);
        closeQuietly(lanGateway);
        closeQuietly(mediaBridge);
        closeQuietly(mediaAdapter);
        closeQuietly(platformBridge);
        // Every field is nulled after the closes, so accessors report not installed again and the
        // null platformBridge lets a later install rebuild the graph.
        bindingHub = null;
        lanGateway = null;
        playService = null;
        partyService = null;
        displaySurfaceHost = null;
        lanListener = null;
        controllerRoutes = null;
        previewService = null;
        ownerSessionService = null;
        surfaceRouter = null;
        surfacePort = null;
        surfaceRoutes = null;
        partySession = null;
        mediaBridge = null;
        mediaAdapter = null;
        platformBridge = null;
        platformAdapter = null;
    }
}
