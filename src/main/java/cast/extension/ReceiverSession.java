/*
 * Groups the components of one receiver session so they travel as one object. The constructor
 * stores what it is given, while ssdpPublisher starts null and the four state flags start false,
 * all left mutable through public fields.
 */
package cast.extension;

import app.playback.PlaybackAdapter;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import pritetia.upload.EventSession;

public final class ReceiverSession {
  public final ListenerAdapter listenerAdapter;
  public final CastReceiverSupport receiverSupport;
  public final ModeController modeController;
  public final DeviceRequestStats requestStats;
  public final AudioWatchdog directedDiscovery;
  public final DebugHttpHandler debugHttpHandler;
  public final DlnaHttpServer httpServer;
  public final String sessionId;
  public final SoapUtils soapUtils;
  public final CastExtensionService service;
  /**
   * Plain non-volatile fields; this class does no locking of its own.
   */
  public boolean active;
  public boolean ready;
  /**
   * Not set by the constructor, so it stays null until assigned.
   */
  public SsdpPublisher ssdpPublisher;
  public final PlaybackAdapter playbackAdapter;
  public final UpnpEventPublisher eventPublisher;
  public final MediaRoute mediaRoute;
  public boolean paused;
  public boolean closed;

  /**
   * Arguments are stored as given, with no null checks.
   */
  public ReceiverSession(String sessionId, DeviceRequestStats deviceRequestStats, CastReceiverSupport castReceiverSupport, AudioWatchdog directedDiscovery, ListenerAdapter listenerAdapter, ModeController modeController, PlaybackAdapter playbackAdapter, SoapUtils soapUtils, EventSession eventSession, AdaptiveCodecFactory adaptiveCodecFactory, UpnpEventPublisher upnpEventPublisher, MediaRoute mediaRoute, CastExtensionService castExtensionService, DebugHttpHandler debugHttpHandler, DlnaHttpServer dlnaHttpServer) {
    this.sessionId = sessionId;
    this.requestStats = deviceRequestStats;
    this.receiverSupport = castReceiverSupport;
    this.directedDiscovery = directedDiscovery;
    this.listenerAdapter = listenerAdapter;
    this.modeController = modeController;
    this.playbackAdapter = playbackAdapter;
    this.soapUtils = soapUtils;
    this.eventPublisher = upnpEventPublisher;
    this.mediaRoute = mediaRoute;
    this.service = castExtensionService;
    this.debugHttpHandler = debugHttpHandler;
    this.httpServer = dlnaHttpServer;
  }
}
