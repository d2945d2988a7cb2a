/*
 * Bundles one set of collaborators and pushes them into up to three targets: a MediaRoute, a
 * CastExtensionService and a DebugHttpHandler. apply skips any null target and replaces most null
 * collaborators with shared defaults. copyWithTargets keeps every collaborator and swaps only the
 * targets, so one configuration can be applied to other instances.
 */
package cast.extension;

import app.cache.net.RuntimeSessionBridge;
import app.capability.PlayerUiHost;
import app.capability.ServiceModule;
import app.cast.CodeSource;
import app.cast.EventSink;
import app.cast.EventSink2;
import app.cast.Finder;
import app.cast.PlaybackCallbacks;
import app.cast.SessionStore;
import app.cast.timer.SessionHost;
import fenribex.SyncEngine;
import fenribex.SyncSink;
import app.settings.LoadLimiter;
import app.state.OverlaySink;

/**
 * All fields are final; apply only reads them and never changes this object.
 */
public final class PublisherConfig {
   public final long id;
   public final MediaRoute mediaRoute;
   public final CastExtensionService service;
   public final DebugHttpHandler debugHttpHandler;
   public final CodeSource codeSource;
   public final EventSink eventSink;
   public final SessionStore sessionStore;
   public final ServiceModule serviceModule;
   public final CastHandler castHandler;
   public final EventSink2 eventSink2;
   public final Finder finder;
   public final OverlaySink overlaySink;
   public final LoadLimiter loadLimiter;
   public final SessionHost sessionHost;
   public final SyncSink gestureOptions;
   public final PlayerUiHost capabilityConfig;
   public final PlaybackCallbacks primaryCallbacks;
   public final PlaybackCallbacks secondaryCallbacks;
   public final RuntimeSessionBridge sessionBridge;

   public PublisherConfig(long id, MediaRoute mediaRoute, CastExtensionService service, DebugHttpHandler debugHttpHandler, CodeSource codeSource, EventSink eventSink, SessionStore sessionStore, ServiceModule serviceModule, CastHandler castHandler, EventSink2 eventSink2, Finder finder, OverlaySink overlaySink, LoadLimiter loadLimiter, SessionHost sessionHost, SyncSink gestureOptions, PlayerUiHost capabilityConfig, PlaybackCallbacks primaryCallbacks, PlaybackCallbacks secondaryCallbacks, RuntimeSessionBridge sessionBridge) {
      this.id = id;
      this.mediaRoute = mediaRoute;
      this.service = service;
      this.debugHttpHandler = debugHttpHandler;
      this.codeSource = codeSource;
      this.eventSink = eventSink;
      this.sessionStore = sessionStore;
      this.serviceModule = serviceModule;
      this.castHandler = castHandler;
      this.eventSink2 = eventSink2;
      this.finder = finder;
      this.overlaySink = overlaySink;
      this.loadLimiter = loadLimiter;
      this.sessionHost = sessionHost;
      this.gestureOptions = gestureOptions;
      this.capabilityConfig = capabilityConfig;
      this.primaryCallbacks = primaryCallbacks;
      this.secondaryCallbacks = secondaryCallbacks;
      this.sessionBridge = sessionBridge;
   }

   public final void apply() {
      if (this.mediaRoute != null) {
         this.mediaRoute.codeSource = this.codeSource;
         // A null sink becomes EventSink.NOOP, here and for the service below.
         EventSink sink = this.eventSink == null ? EventSink.NOOP : this.eventSink;
         synchronized (this.mediaRoute.changeSignal) {
            // a changed sink bumps the version and wakes waiters
            if (this.mediaRoute.eventSink != sink) {
               this.mediaRoute.eventSinkVersion += 1L;
               this.mediaRoute.changeSignal.signal();
            }
            // Written under the same lock as the version bump, so the sink and its version change
            // together for anyone holding that lock.
            this.mediaRoute.eventSink = sink;
         }
      }

      if (this.service != null) {
         this.service.eventSink = this.eventSink == null ? EventSink.NOOP : this.eventSink;
         // Unlike its neighbours, a null store is assigned as is, and so is loadControl below.
         this.service.activeProjection = this.sessionStore;
         this.service.admissionControl = this.serviceModule == null ? ServiceModule.DEFAULTS : this.serviceModule;
         // A null handler yields a new CastHandler(15) on every apply, not a shared instance.
         this.service.cache = this.castHandler == null ? new CastHandler(15) : this.castHandler;
         this.service.admissionState = this.eventSink2 == null ? EventSink2.POOL : this.eventSink2;
         this.service.canvasMode = this.finder == null ? Finder.SHARED_POOL : this.finder;
         this.service.loadControl = this.primaryCallbacks;
         this.service.setOverlay(this.loadLimiter, this.overlaySink);
         // The pointer overlay channel gets the session host, the image interaction channel the
         // FenriBex engine; without them each falls back to its sentinel host.
         synchronized (this.service.commandQueue2.lock) {
            this.service.commandQueue2.active = this.sessionHost == null ? SessionHost.DEFAULTS : this.sessionHost;
         }
         synchronized (this.service.closeState.lock) {
            // Any SyncSink that is not a SyncEngine, null included, is replaced by
            // SyncEngine.NONE.
            this.service.closeState.active = this.gestureOptions instanceof SyncEngine ? this.gestureOptions : SyncEngine.NONE;
         }
      }

      if (this.debugHttpHandler != null) {
         // sync runs before the four setters and flushTasks after them; the setters get no
         // defaults, so null values reach the handler.
         this.debugHttpHandler.sync();
         this.debugHttpHandler.setConfig(this.capabilityConfig);
         this.debugHttpHandler.setPrimaryListener(this.primaryCallbacks);
         this.debugHttpHandler.setSecondaryListener(this.secondaryCallbacks);
         this.debugHttpHandler.setSession(this.sessionBridge);
         this.debugHttpHandler.flushTasks();
      }

   }

   public final PublisherConfig copyWithTargets(MediaRoute mediaRoute, CastExtensionService service, DebugHttpHandler debugHttpHandler) {
      // The copy shares the id and every collaborator reference with this one.
      return new PublisherConfig(this.id, mediaRoute, service, debugHttpHandler, this.codeSource, this.eventSink, this.sessionStore, this.serviceModule, this.castHandler, this.eventSink2, this.finder, this.overlaySink, this.loadLimiter, this.sessionHost, this.gestureOptions, this.capabilityConfig, this.primaryCallbacks, this.secondaryCallbacks, this.sessionBridge);
   }
}
