/*
 * Runs one of many small jobs, chosen by an integer opcode, on whatever thread or handler executes
 * it, with the payload cast to the type that opcode expects. The jobs include a blocking WebSocket
 * client loop for pointer events, worker loops that drain lock-guarded queues until a flag turns
 * off, and accept loops for a LAN listener and a DLNA HTTP server. Others are UI timers that
 * repost the same instance: the loading hint every 500 ms, the image refresh every 250 ms and the
 * idle check every 2000 ms. The rest are one-shot flushes that take pending state under a lock and
 * apply it outside that lock. Opcode 28 hands its work on by submitting a new opcode 23 task to a
 * worker.
 */
package app.cast.timer;

import android.content.Context;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;

import app.task.ListenerAdapter;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.ClockSync;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import com.jalrobex.labi.cast.receiver.R;

import app.playback.ChannelStopTask;


import cast.extension.CastHandler;
import cast.extension.DebugFaultRouter;
import cast.extension.DlnaHttpServer;
import cast.extension.PlayerHandle;
import cast.extension.PublisherRestartPolicy;
import cast.extension.PublisherSession;
import cast.extension.MediaProbe;
import cast.extension.UpnpEventPublisher;
import cast.extension.AsyncValueCache;

import app.update.HomeMenuView;
import app.update.IdleTimer;
import app.update.UpgradeResultHandler;

import host.AttachTask;
import app.view.AttachableView;
import host.DrawTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lan.ImageCallback;
import app.access.LanListener;
import app.access.PartyProjectionPublisher;

import loader.ResourceLoader;

import app.capability.MediaSource2;
import app.capability.PlaybackSession;
import app.capability.PlaybackWindow;
import app.capability.SessionFlags;
import app.capability.SourceOptions;
import app.capability.TrackDescriptor;

import app.cache.net.ReceiverQueue;
import app.cache.net.ReceiverTask;
import app.cache.net.ReceiverRuntime;
import app.cache.net.ReceiverState;
import app.cache.net.RtspEventHandler;
import app.cache.net.SessionController;
import app.cache.net.SideEffectQueue;
import app.cache.net.PendingTask;
import app.cache.net.NetworkMonitor;
import app.cache.net.PendingAction;

import app.cast.CastLog;
import app.cast.CastReceiver;
import app.cast.IdSequence;
import app.cast.ReceiverReadiness;
import app.cast.LiveFeedbackSnapshot;

import task.DualArgTask;

import player.legacy.LegacyPlayerUtils;

import app.player.ui.PlaybackControlHolder;
import app.player.ui.DeferredTask;
import app.player.ui.FrameProcessor;
import app.player.ui.LoadingOverlayView;
import app.player.ui.PlayerHolder;
import app.player.ui.PlayerView;
import app.player.ui.SuperResolutionView;
import app.player.ui.SurfaceCallback;

/**
 * Holds only the two final fields, so one instance can be posted again and again as a recurring
 * timer without carrying state between runs.
 */
public final class DispatchTask
  implements Runnable
{
  /**
   * Selects the branch in run; 29 and every value outside 0 to 30 reach the default branch, which
   * runs the payload as a Runnable.
   */
  public final int opcode;
  /**
   * Cast in run to the type the opcode expects; a mismatched payload throws ClassCastException at
   * the first cast.
   */
  public final Object payload;
  
  public DispatchTask(int paramInt, Object paramObject)
  {
    this.opcode = paramInt;
    this.payload = paramObject;
  }
  
  /**
   * Takes at most one pointer event per call from the overlay's pointerQueue, then applies it or
   * holds it back, and posts flushTask again while work remains for the same session.
   */
  private void drainQueue()
  {
    PointerOverlayView localPointerOverlayView = (PointerOverlayView)this.payload;
    SessionConfig localSessionConfig;
    CueStyle localCueStyle;
    synchronized (localPointerOverlayView.stateLock)
    {
      localSessionConfig = localPointerOverlayView.pendingSession;
      NetworkInfoCollector localNetworkInfoCollector = localPointerOverlayView.pointerQueue;
      localCueStyle = (CueStyle)localNetworkInfoCollector.band;
      // Priority order: a held event that is not a MOVE wins at once. A held MOVE, or an empty
      // slot, yields to the first pending event, then to the held slot itself, then to history,
      // then to the single networkType slot. For example, a held MOVE plus a pending CLICK yields
      // the CLICK and leaves the MOVE held.
      if ((localCueStyle == null) || ("MOVE".equals(localCueStyle.visibilityMode)))
      {
        localCueStyle = (CueStyle)((ArrayDeque)localNetworkInfoCollector.pending).pollFirst();
        if (localCueStyle == null)
        {
          localCueStyle = (CueStyle)localNetworkInfoCollector.band;
          if (localCueStyle != null)
          {
            localNetworkInfoCollector.band = null;
          }
          else
          {
            localCueStyle = (CueStyle)((ArrayDeque)localNetworkInfoCollector.history).pollFirst();
            if (localCueStyle == null)
            {
              localCueStyle = (CueStyle)localNetworkInfoCollector.networkType;
              localNetworkInfoCollector.networkType = null;
            }
          }
        }
      }
      else
      {
        localCueStyle = (CueStyle)localNetworkInfoCollector.band;
        localNetworkInfoCollector.band = null;
      }
    }
    // Nothing is applied without both an event and a session snapshot, but the reschedule check
    // below still runs.
    if ((localCueStyle != null) && (localSessionConfig != null))
    {
      // A positive delay on an event that is not hidden holds it back instead of applying it.
      long l = localPointerOverlayView.frameDelay(localSessionConfig, localCueStyle);
      if ((l > 0L) && (!localCueStyle.isHiddenCursor()))
      {
        // keep the event for the next flush of the same session
        synchronized (localPointerOverlayView.stateLock)
        {
          // If the session changed while frameDelay ran, the event is not put back, so a deferred
          // event never carries over to another session.
          if (localPointerOverlayView.session == localSessionConfig) {
            localPointerOverlayView.pointerQueue.band = localCueStyle;
          }
        }
        // Returning here skips the check below, so flushScheduled stays true while the delayed
        // flush is pending.
        localPointerOverlayView.mainHandler.postDelayed(localPointerOverlayView.flushTask, l);
        return;
      }
      localPointerOverlayView.applyPointer(localSessionConfig, localCueStyle);
    }
    boolean bool;
    synchronized (localPointerOverlayView.stateLock)
    {
      NetworkInfoCollector localQueue = localPointerOverlayView.pointerQueue;
      // The flush chain ends when all four sources are empty or the session moved on.
      // flushScheduled and pendingSession are then cleared under the same lock that guards the
      // queue.
      if (((((ArrayDeque)localQueue.pending).isEmpty()) && (((ArrayDeque)localQueue.history).isEmpty()) && (localQueue.band == null) && (localQueue.networkType == null)) || (localPointerOverlayView.session != localPointerOverlayView.pendingSession))
      {
        bool = false;
        localPointerOverlayView.flushScheduled = false;
        localPointerOverlayView.pendingSession = null;
      }
      else
      {
        bool = true;
      }
    }
    if (bool) {
      // Posted without a delay so the next event is handled in its own main-thread turn instead of
      // in this loop.
      localPointerOverlayView.mainHandler.post(localPointerOverlayView.flushTask);
    }
  }
  
  /**
   * Runs queued actions one at a time while released is true. Once released turns false the loop
   * returns, even with actions still queued.
   */
  private void runQueue()
  {
    ReceiverQueue localReceiverQueue = (ReceiverQueue)this.payload;
    for (;;)
    {
      PendingTask localStateErrorListener;
      synchronized (localReceiverQueue.lock)
      {
        while ((localReceiverQueue.released) && (((ArrayDeque)localReceiverQueue.queue).isEmpty())) {
          try
          {
            // The wait gives up the lock, and only a notify on the same lock wakes it. An
            // interrupt only ends the loop if released has turned false.
            localReceiverQueue.lock.wait();
          }
          catch (InterruptedException localInterruptedException)
          {
            if (!localReceiverQueue.released) {
              return;
            }
          }
        }
        if (!localReceiverQueue.released) {
          return;
        }
        localStateErrorListener = (PendingTask)((ArrayDeque)localReceiverQueue.queue).removeFirst();
      }
      try
      {
        // Runs outside the lock so an action can enqueue more work without blocking on this
        // thread. Every Throwable is swallowed so that one failing action does not end the worker.
        localStateErrorListener.action.run();
      }
      catch (Throwable localThrowable) {}
    }
  }
  
  /**
   * Clears sendingState under the controller's lock before calling sendStateUpdate. The update is
   * therefore made with the flag already off, and it runs without the lock held.
   */
  private void clearPendingFlag()
  {
    synchronized (((SessionController)this.payload).lock)
    {
      ((SessionController)this.payload).sendingState = false;
    }
    ((SessionController)this.payload).sendStateUpdate();
  }
  
  /**
   * Works like runQueue, but is gated by accepting and records the start, finish and outcome of
   * each action for inspection.
   */
  private void runTimedTasks()
  {
    SideEffectQueue localSideEffectQueue = (SideEffectQueue)this.payload;
    for (;;)
    {
      PendingAction localTimedAction;
      synchronized (localSideEffectQueue.lock)
      {
        while ((localSideEffectQueue.accepting) && (localSideEffectQueue.pending.isEmpty())) {
          try
          {
            localSideEffectQueue.lock.wait();
          }
          catch (InterruptedException localInterruptedException)
          {
            if (!localSideEffectQueue.accepting) {
              return;
            }
          }
        }
        if (!localSideEffectQueue.accepting) {
          return;
        }
        localTimedAction = (PendingAction)localSideEffectQueue.pending.removeFirst();
        // The bookkeeping is written under the lock before the action starts, so a reader never
        // sees running true with the previous action's kind or start time.
        localSideEffectQueue.running = true;
        localSideEffectQueue.lastSource = localTimedAction.kind;
        localSideEffectQueue.lastStartedAtMs = System.currentTimeMillis();
        // lastReason is reset on each start, so it keeps a failure text only until the next action
        // begins.
        localSideEffectQueue.lastReason = "";
      }
      try
      {
        localTimedAction.action.run();
        synchronized (localSideEffectQueue.lock)
        {
          localSideEffectQueue.running = false;
          localSideEffectQueue.lastFinishedAtMs = System.currentTimeMillis();
          localSideEffectQueue.completedCount += 1L;
        }
      }
      catch (Throwable localThrowable)
      {
        synchronized (localSideEffectQueue.lock)
        {
          localSideEffectQueue.running = false;
          localSideEffectQueue.lastRejectTimeMs = System.currentTimeMillis();
          localSideEffectQueue.failedCount += 1L;
          // Built from the simple class name and message; an IllegalStateException with a null
          // message is stored as "IllegalStateException: null" through string concatenation.
          localSideEffectQueue.lastReason = (localThrowable.getClass().getSimpleName() + ": " + localThrowable.getMessage());
        }
      }
    }
  }
  
  /**
   * Applies the SourceOptions parked in the processor's single lock slot to the player view.
   */
  private void applyDeviceInfo()
  {
    FrameProcessor localFrameProcessor;
    SourceOptions localSourceOptions;
    // The swap to null happens under the processor's monitor, so each parked value is applied
    // once. A run that finds the slot empty changes nothing.
    synchronized ((FrameProcessor)this.payload)
    {
      localFrameProcessor = (FrameProcessor)this.payload;
      localSourceOptions = (SourceOptions)localFrameProcessor.lock;
      localFrameProcessor.lock = null;
      localFrameProcessor.released = false;
    }
    if (localSourceOptions != null)
    {
      PlayerView localPlayerView = ((PlayerHolder)localFrameProcessor.errorListener).player;
      localPlayerView.sourceOptions = localSourceOptions;
      // The brand views change only when bottomPanel2 exists; sourceOptions and refreshControls
      // apply either way.
      if (localPlayerView.bottomPanel2 != null)
      {
        // An unusable source hides the video layer; a usable one sets the back button image from
        // the int resource in name and the brand text from title.
        if (!localSourceOptions.isUsable())
        {
          localPlayerView.hideVideoLayer();
        }
        else
        {
          int i = localPlayerView.sourceOptions.name;
          localPlayerView.backButton.setImageResource(i);
          String localName = localPlayerView.sourceOptions.title;
          localPlayerView.brandTextView.setText(localName);
        }
      }
      localPlayerView.refreshControls();
    }
  }
  
  /**
   * Picks the loading hint for the overlay, then runs again 500 ms later. Each early return ends
   * the repeat, because the repost is the last step.
   */
  private void updateIconHint()
  {
    if (!((LoadingOverlayView)this.payload).isShown()) {
      return;
    }
    LoadingOverlayView localLoadingOverlayView = (LoadingOverlayView)this.payload;
    if (localLoadingOverlayView.suppressed) {
      return;
    }
    ListenerAdapter localProjectionSource = localLoadingOverlayView.projectionSource;
    if (localProjectionSource == null) {
      return;
    }
    // A missing runtime means there is no projection, so no hint is shown.
    ReceiverRuntime localReceiverRuntime = ((PlaybackActivity)localProjectionSource.target).playbackSession;
    TrackDescriptor localTrackDescriptor;
    if (localReceiverRuntime == null)
    {
      localTrackDescriptor = TrackDescriptor.EMPTY;
    }
    else
    {
      localTrackDescriptor = localReceiverRuntime.projectionController.getSourceInfo();
      // Session state is only consulted when the source info has a codec and a stream count other
      // than 1; any other source info is passed straight to the hint choice below.
      if ((!localTrackDescriptor.codec.isEmpty()) && (localTrackDescriptor.streamCount != 1))
      {
        PlaybackSession localPlaybackSession;
        ReceiverState localReceiverState;
        // Both values are read under the runtime's monitor, so the session and the state come from
        // the same moment.
        synchronized (localReceiverRuntime)
        {
          localPlaybackSession = localReceiverRuntime.playbackSession;
          localReceiverState = localReceiverRuntime.receiverStateStore.currentState();
        }
        // A codec value of "x" gives the key "external-mirror:x", which is compared with both the
        // presented media and the session's current media.
        String str = "external-mirror:".concat(localTrackDescriptor.codec);
        MediaSource2 localLayout = localReceiverState.media;
        // a mirror that is already loading or playing needs no hint
        if ((localLayout != null) && (str.equals(localLayout.uri)) && (localReceiverState.presented))
        {
          localTrackDescriptor = TrackDescriptor.EMPTY;
        }
        else
        {
          MediaSource2 localMedia;
          if (localPlaybackSession == null) {
            localMedia = null;
          } else {
            localMedia = localPlaybackSession.getCurrentMedia();
          }
          // The hint is also dropped when the session already plays this mirror with a bandwidth
          // estimate other than the default, or when the codec changed since it was first read.
          if ((localMedia != null) && (str.equals(localMedia.uri)) && (localPlaybackSession.getBandwidthEstimate() != PlaybackWindow.DEFAULT)) {
            localTrackDescriptor = TrackDescriptor.EMPTY;
          } else if (!localTrackDescriptor.codec.equals(localReceiverRuntime.projectionController.getSourceInfo().codec)) {
            localTrackDescriptor = TrackDescriptor.EMPTY;
          }
        }
      }
    }
    int k;
    // k stays 0, and so no override text is set, for an empty descriptor or a stream count of
    // exactly 1.
    if ((localTrackDescriptor != null) && (!localTrackDescriptor.codec.isEmpty()))
    {
      int j = localTrackDescriptor.streamCount;
      if (j != 1)
      {
        // A bitrate below 2500 chooses the low-bitrate hint whatever the category: stream count 3
        // at bitrate 1200 gives low_bitrate, while bitrate 4000 defers to statusCategory(3).
        if (localTrackDescriptor.bitrate < 2500L) {
          k = R.string.loading_hint_low_bitrate;
        } else {
          switch (AirPlayStatusCodes.statusCategory(j))
          {
          default: 
            k = R.string.loading_hint_default;
            break;
          case 2: 
            k = R.string.loading_hint_category_2;
            break;
          case 1: 
            k = R.string.loading_hint_category_1;
          }
        }
      }
      else
      {
        k = 0;
      }
    }
    else
    {
      k = 0;
    }
    // A text resource id of 0 clears the override, and the loading text is then redrawn from the
    // current statusCode.
    localLoadingOverlayView.overrideText = (k != 0 ? localLoadingOverlayView.getResources().getText(k) : null);
    localLoadingOverlayView.updateLoadingText(localLoadingOverlayView.statusCode);
    ((LoadingOverlayView)this.payload).postDelayed(this, 500L);
  }
  
  /**
   * Takes the pending receiver state and clears stateScheduled under the receiver's monitor, then
   * applies the state outside the lock.
   */
  private void flushPending()
  {
    CastReceiver localCastReceiver = (CastReceiver)this.payload;
    RtspEventHandler localRtspEventHandler;
    IdSequence localIdSequence;
    SessionFlags localSessionFlags;
    synchronized (localCastReceiver)
    {
      localRtspEventHandler = localCastReceiver.eventListener;
      localIdSequence = localCastReceiver.pendingState;
      localSessionFlags = localCastReceiver.stateObserver;
      localCastReceiver.pendingState = null;
      localCastReceiver.stateScheduled = false;
    }
    // If the flags are not ready, the taken state is dropped, since pendingState was already set
    // to null above.
    if ((localRtspEventHandler != null) && (localIdSequence != null) && (localSessionFlags.isReady())) {
      localRtspEventHandler.applyReceiverState(localIdSequence);
    }
  }
  
  /**
   * Restarts the DLNA publisher after a network change when the sender can be advertised and a
   * running server with a connection exists; otherwise it republishes.
   */
  private void restartOnNetworkChange()
  {
    PlayerHandle localPlayerHandle = ((DebugFaultRouter)this.payload).owner;
    ReceiverReadiness localReceiverStatus = localPlayerHandle.statusProvider.getSenderStatus();
    PublisherSession localPublisherSession = localPlayerHandle.getCurrentSession();
    if (localReceiverStatus.advertisable)
    {
      DlnaHttpServer localServer = localPublisherSession.server;
      if ((localServer != null) && (localServer.isRunning()) && (localPublisherSession.connection != null))
      {
        // The session is checked again after each step that can take time, so a session replaced
        // in the meantime is not restarted.
        if (!localPlayerHandle.isCurrentSession(localPublisherSession)) {
          return;
        }
        PublisherRestartPolicy localPolicy = localPlayerHandle.createRestartPolicy(localPublisherSession.sessionId, localPublisherSession.server, localPublisherSession.connection, 3000L, 4, "network-change", "publisher-restarted", "publisher-restart-failed", "network-change-rebind-ready", "network-change-rebind-failed");
        if (localPolicy == null) {
          return;
        }
        Context localContext = localPlayerHandle.appContext;
        if (localContext != null)
        {
          CastHandler localCastHandler = localPlayerHandle.castHandler;
          // The multicast lock is released and then acquired again with the app context, which
          // needs a non-null context.
          localCastHandler.releaseMulticastLock();
          localCastHandler.acquireMulticastLock(localContext);
        }
        if (!localPlayerHandle.isCurrentSession(localPublisherSession))
        {
          localPlayerHandle.abandonRestart(localPolicy);
          synchronized (localPlayerHandle)
          {
            // If another restart or session is pending, the multicast lock stays held for it.
            if ((localPlayerHandle.pendingRestart != null) || (localPlayerHandle.pendingSession != null)) {
              return;
            }
          }
          localPlayerHandle.castHandler.releaseMulticastLock();
          return;
        }
        try
        {
          // A RuntimeException from the rebind is reported against the policy and logged at level
          // 4, and the restart is not scheduled.
          localPublisherSession.connection.onNetworkChanged();
        }
        catch (RuntimeException localRuntimeException)
        {
          localPlayerHandle.reportFailure(localPolicy, "DLNA publisher restart failed: " + localRuntimeException.getClass().getSimpleName() + ": " + localRuntimeException.getMessage());
          localPlayerHandle.logger.log(4, "dlna-ssdp", "network-change-rebind-failed", localRuntimeException.getClass().getSimpleName() + ": " + localRuntimeException.getMessage(), localRuntimeException);
          return;
        }
        // the session may have been replaced while restarting
        if (!localPlayerHandle.isCurrentSession(localPublisherSession))
        {
          localPlayerHandle.abandonRestart(localPolicy);
          // A session that went stale during the rebind has its policy abandoned and its
          // connection stopped.
          localPublisherSession.connection.stop("network-change-stale");
          return;
        }
        localPlayerHandle.logger.debug("dlna-ssdp", "network-change-rebind-started", "interfaces=" + localPublisherSession.connection.getInterfaces().size() + " locations=" + localPublisherSession.connection.getLocations().size());
        // A delay of 0 starts the publisher on the restart policy at once.
        localPlayerHandle.schedulePublisher(localPolicy, 0L);
        return;
      }
    }
    localPlayerHandle.republish("network-change");
  }
  
  /**
   * Clears notifyScheduled, stamps lastNotifyTime and copies the AV transport subscriptions under
   * the publisher's monitor, then queues them outside that lock.
   */
  private void notifyListeners()
  {
    ArrayList localArrayList;
    synchronized ((UpnpEventPublisher)this.payload)
    {
      UpnpEventPublisher localUpnpEventPublisher = (UpnpEventPublisher)this.payload;
      localUpnpEventPublisher.notifyScheduled = false;
      localUpnpEventPublisher.lastNotifyTime = System.currentTimeMillis();
      localArrayList = ((UpnpEventPublisher)this.payload).getAvTransportSubscriptions();
    }
    ((UpnpEventPublisher)this.payload).enqueueAll(localArrayList);
  }
  
  /**
   * Reads the pending router under the processor's monitor and submits an opcode 23 task to the
   * owner's worker, so the restart runs on that worker and not on the calling thread.
   */
  private void scheduleNetworkChange()
  {
    FrameProcessor localFrameProcessor = (FrameProcessor)this.payload;
    DebugFaultRouter localDebugFaultRouter;
    synchronized (localFrameProcessor)
    {
      localDebugFaultRouter = (DebugFaultRouter)localFrameProcessor.pending;
    }
    if (localDebugFaultRouter != null) {
      localDebugFaultRouter.owner.worker.submit(new DispatchTask(23, localDebugFaultRouter));
    }
  }
  
  @Override
  public final void run()
  {
    switch (this.opcode)
    {
    case 0: 
      {
        // A blocking WebSocket client for pointer events. It runs until closed is set, the peer
        // closes or an error occurs, and it always reports the close reason to the main thread.
        WebSocketCodec localClient = (WebSocketCodec)this.payload;
        String closeReason = "closed";
        try
        {
          URI localURI = URI.create(localClient.config.url);
          // Only the ws scheme with a host is accepted; with no port in the URI it uses 80.
          if ((!"ws".equalsIgnoreCase(localURI.getScheme())) || (localURI.getHost() == null)) {
            throw new IOException("invalidEndpoint");
          }
          int port;
          if (localURI.getPort() > 0) {
            port = localURI.getPort();
          } else {
            port = 80;
          }
          Socket localSocket = new Socket();
          localClient.socket = localSocket;
          // Connect and handshake reads both time out after 3000 ms.
          localSocket.connect(new InetSocketAddress(localURI.getHost(), port), 3000);
          localSocket.setTcpNoDelay(true);
          localSocket.setSoTimeout(3000);
          InputStream localInputStream = localSocket.getInputStream();
          OutputStream localOutputStream = localSocket.getOutputStream();
          // A fresh random 16-byte key is sent base64-encoded in Sec-WebSocket-Key, as the
          // WebSocket handshake requires.
          byte[] nonce = new byte[16];
          new SecureRandom().nextBytes(nonce);
          String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
          String rawPath = localURI.getRawPath();
          // An empty path becomes "/"; the request asks for the cast-pointer.v1 subprotocol and
          // sends the configured token as a bearer credential.
          String request = "GET " + ((rawPath == null) || (rawPath.length() == 0) ? "/" : rawPath) + " HTTP/1.1\r\nHost: " + localURI.getHost() + ":" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Protocol: cast-pointer.v1\r\nAuthorization: Bearer " + localClient.config.token + "\r\n\r\n";
          Charset charset = WebSocketCodec.CHARSET;
          localOutputStream.write(request.getBytes(charset));
          localOutputStream.flush();
          String response = WebSocketCodec.readHeaders(localInputStream);
          // the accept header must be base64(SHA-1(key + WebSocket GUID))
          if ((!response.startsWith("HTTP/1.1 101 ")) || (!WebSocketCodec.headerValue(response, "Sec-WebSocket-Accept").equals(Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(charset)), Base64.NO_WRAP))) || (!"cast-pointer.v1".equals(WebSocketCodec.headerValue(response, "Sec-WebSocket-Protocol")))) {
            throw new IOException("handshakeRejected");
          }
          // The short read timeout wakes the loop every 250 ms so heartbeats and outbox messages
          // go out even when nothing arrives.
          localSocket.setSoTimeout(250);
          EncryptedPayload localListener = localClient.listener;
          // The listener holds the overlay view (second) and the session it was opened for (first).
          PointerOverlayView pointerView = (PointerOverlayView)localListener.second;
          SessionConfig pointerSession = (SessionConfig)localListener.first;
          synchronized (pointerView.stateLock)
          {
            PointerOverlayView localPointerOverlayView = pointerView;
            // The state becomes CONNECTED and the reconnect count resets only if the view still
            // shows the session this client was opened for.
            if (localPointerOverlayView.session == pointerSession)
            {
              localPointerOverlayView.state = "CONNECTED";
              localPointerOverlayView.reconnectAttempts = 0;
            }
          }
          // nanoTime gives a monotonic millisecond clock that is not affected by wall-clock
          // changes.
          long lastAckMs = System.nanoTime() / 1000000L;
          long interval = Math.max(1L, 1000L);
          // Interval 1000 ms and timeout 3500 ms: starting at 0 with no ack, heartbeats go at
          // 1000, 2000 and 3000, and the 3500 check throws heartbeatTimeout.
          long timeout = Math.max(interval, 3500L);
          long nextHeartbeatMs = lastAckMs + interval;
          boolean heartbeatSent = false;
          while (!localClient.closed.get())
          {
            long nowMs = System.nanoTime() / 1000000L;
            if ((heartbeatSent) && (nowMs - lastAckMs >= timeout)) {
              throw new IOException("heartbeatTimeout");
            }
            if (nowMs >= nextHeartbeatMs)
            {
              WebSocketCodec.writeFrame(localOutputStream, 1, "{\"type\":\"heartbeat\"}".getBytes(WebSocketCodec.CHARSET));
              nextHeartbeatMs = nowMs + interval;
              heartbeatSent = true;
            }
            // At most one outbox message is sent per loop turn, so a burst drains one message per
            // frame read or read timeout.
            String outgoing = localClient.outbox.poll();
            if (outgoing != null) {
              WebSocketCodec.writeFrame(localOutputStream, 1, outgoing.getBytes(WebSocketCodec.CHARSET));
            }
            WsFrame localFrame;
            try
            {
              localFrame = WebSocketCodec.readFrame(localInputStream);
            }
            catch (SocketTimeoutException localSocketTimeoutException)
            {
              // A read timeout only means no frame arrived yet; the loop goes round to check
              // heartbeats and the outbox.
              continue;
            }
            // frame types: 1 text, 8 close, 9 ping, 10 pong
            int frameType = localFrame.opcode;
            if (frameType == 1)
            {
              Charset textCharset = WebSocketCodec.CHARSET;
              String text = new String(localFrame.payload, textCharset);
              // Message types are matched by substring, not by parsing the JSON.
              if (text.contains("\"type\":\"session_init\""))
              {
                SessionStreamReader localSessionInit = SessionStreamReader.parseSessionInit(text);
                if (localSessionInit == null) {
                  throw new IOException("sessionInitInvalid");
                }
                // session_init must parse and its mapping probe must apply to this session; either
                // failure ends the connection with its own reason.
                if (!pointerView.applyMappingProbe(pointerSession, localSessionInit, pointerView.probeMapping(pointerSession, localSessionInit))) {
                  throw new IOException("sessionInitTargetUnavailable");
                }
                // Backslashes and quotes in the id are escaped before it is embedded in the
                // session_ready JSON, and createdMs is sent as generationId.
                WebSocketCodec.writeFrame(localOutputStream, 1, ("{\"type\":\"session_ready\",\"sessionId\":\"" + localClient.config.id.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"generationId\":" + localClient.config.createdMs + "}").getBytes(textCharset));
              }
              else if (text.contains("\"type\":\"heartbeat_ack\""))
              {
                // Only an ack moves lastAckMs forward; sent heartbeats do not.
                lastAckMs = System.nanoTime() / 1000000L;
              }
              else
              {
                PointerOverlayView.handleMessage(pointerView, pointerSession, text);
              }
            }
            else
            {
              // A close frame ends the loop with remoteClosed, a ping is answered with a pong
              // carrying the same payload, and other frame types are ignored.
              if (frameType == 8)
              {
                closeReason = "remoteClosed";
                break;
              }
              if (frameType == 9) {
                WebSocketCodec.writeFrame(localOutputStream, 10, localFrame.payload);
              }
            }
          }
        }
        catch (Throwable localThrowable)
        {
          // The reason is the exception message, or its simple class name when the message is
          // empty: a NullPointerException without a message reports "NullPointerException".
          String message = localThrowable.getMessage();
          if ((message == null) || (message.length() == 0)) {
            message = localThrowable.getClass().getSimpleName();
          }
          closeReason = message;
        }
        finally
        {
          // The field is cleared before closing, so code reading socket afterwards finds null and
          // not a closed socket.
          Socket openSocket = localClient.socket;
          localClient.socket = null;
          if (openSocket != null) {
            try
            {
              openSocket.close();
            }
            catch (IOException localIOException) {}
          }
          // Runs on every exit path. A loop that ended because closed was set reports the default
          // "closed".
          EncryptedPayload closeListener = localClient.listener;
          ((PointerOverlayView)closeListener.second).mainHandler.post(new DualArgTask(closeListener, closeReason, 2));
        }
        return;
      }
    case 1: 
      drainQueue();
      return;
    case 2: 
      ((NetworkMonitor)this.payload).refreshAvailability();
      return;
    case 3: 
      runQueue();
      return;
    case 4: 
      clearPendingFlag();
      return;
    case 5: 
      runTimedTasks();
      return;
    case 6: 
      {
        // Accepts LAN clients until closed, giving each socket a 100 ms read timeout and no Nagle
        // delay before it is handed to the executor.
        LanListener localLanListener = (LanListener)this.payload;
        while (!localLanListener.closed)
        {
          Socket localSocket = null;
          try
          {
            localSocket = localLanListener.serverSocket.accept();
            localSocket.setSoTimeout(100);
            localSocket.setTcpNoDelay(true);
            // The socket is tracked before submission, and it is removed and closed again if the
            // executor rejects it.
            localLanListener.clients.add(localSocket);
            localLanListener.executor.execute(new DualArgTask(localLanListener, localSocket, 11));
          }
          catch (RejectedExecutionException localRejectedExecutionException)
          {
            localLanListener.clients.remove(localSocket);
            LanListener.closeQuietly(localSocket);
          }
          catch (IOException localIOException)
          {
            // An accept failure while still open closes the listener; the loop then checks closed
            // again.
            if (!localLanListener.closed) {
              localLanListener.close();
            }
          }
        }
        return;
      }
    case 7: 
      {
        // Refreshes the image, then repeats every 250 ms for as long as receiverView.get() returns
        // non-null.
        ImageCallback localImageCallback = (ImageCallback)this.payload;
        localImageCallback.updateImage();
        if (localImageCallback.receiverView.get() != null) {
          localImageCallback.mainHandler.postDelayed(this, 250L);
        }
        return;
      }
    case 8: 
      {
        // Publishes only the newest pending session id: getAndSet(null) takes it and clears the
        // slot in one step.
        PartyProjectionPublisher localPartyProjectionPublisher = (PartyProjectionPublisher)this.payload;
        AtomicBoolean localAtomicBoolean = localPartyProjectionPublisher.scheduled;
        AtomicReference localAtomicReference = localPartyProjectionPublisher.pendingSessionId;
        try
        {
          while (!localPartyProjectionPublisher.closed.get())
          {
            String sessionId = (String)localAtomicReference.getAndSet(null);
            if (sessionId == null) {
              return;
            }
            localPartyProjectionPublisher.publishSession(sessionId);
          }
        }
        finally
        {
          // If an id arrives after the last take but before scheduled is cleared, the check after
          // clearing starts the worker again, so that id is not left unpublished.
          localAtomicBoolean.set(false);
          if (localAtomicReference.get() != null) {
            localPartyProjectionPublisher.startWorker();
          }
        }
        return;
      }
    case 9: 
      ((SuperResolutionView)((SurfaceCallback)this.payload).owner).renderFlow.flush();
      return;
    case 10: 
      ((SuperResolutionView)this.payload).renderFlow.flush();
      return;
    case 11: 
      applyDeviceInfo();
      return;
    case 12: 
      updateIconHint();
      return;
    case 13: 
      ((ResourceLoader)this.payload).load();
      return;
    case 14: 
      {
        // Signals the first decodable video unit at most once, and only while the player is ready,
        // started and not stalled, then asks for catch-up with 5.
        LegacyExoPlayer localLegacyExoPlayer = ((ClockSync)this.payload).session.host.player;
        if ((localLegacyExoPlayer.ready) && (localLegacyExoPlayer.started) && (!localLegacyExoPlayer.stalled) && (!localLegacyExoPlayer.firstFrameSignaled))
        {
          localLegacyExoPlayer.firstFrameSignaled = true;
          localLegacyExoPlayer.clock.setSessionDetail("first-decodable-video-au");
          localLegacyExoPlayer.requestCatchup(5);
        }
        return;
      }
    case 15: 
      ((ClockSync)this.payload).session.clock.checkMediaClockLag();
      return;
    case 16: 
      {
        HomeMenuView localHomeMenuView = (HomeMenuView)this.payload;
        // Clears the selection before refreshing the settings button so the button shows the
        // unselected state.
        localHomeMenuView.selected = false;
        localHomeMenuView.updateSettingsButton();
        return;
      }
    case 17: 
      {
        // Keeps at most one DeferredTask in flight, tagged with a new generation. If execute
        // throws, pending is reset so the next tick tries again, and it reposts every 2000 ms
        // either way.
        IdleTimer localLogCallback = (IdleTimer)this.payload;
        if (!localLogCallback.pending)
        {
          localLogCallback.pending = true;
          int i = ++localLogCallback.generation;
          try
          {
            localLogCallback.executor.execute(new DeferredTask(i, 3, localLogCallback));
          }
          catch (RuntimeException localRuntimeException)
          {
            localLogCallback.pending = false;
          }
        }
        localLogCallback.handler.postDelayed(this, 2000L);
        return;
      }
    case 18: 
      {
        UpgradeResultHandler localPendingRequest = (UpgradeResultHandler)this.payload;
        long requestId = localPendingRequest.requestId;
        MainActivity localMainActivity = localPendingRequest.activity;
        // Acts only if this result belongs to the request the activity still tracks; results for
        // older request ids are ignored.
        if (requestId == localMainActivity.activeRequestId) {
          localMainActivity.postToRuntime(new ChannelStopTask(27, this));
        }
        return;
      }
    case 19: 
      {
        AttachTask localAttachTask = (AttachTask)this.payload;
        AttachableView localAttachableView = localAttachTask.view;
        int attachToken = AttachableView.ATTACH_TOKEN;
        // The pre-draw listener is removed only from a live observer, but the field is cleared in
        // both cases.
        if (localAttachableView.preDrawListener != null)
        {
          ViewTreeObserver localViewTreeObserver = localAttachableView.getViewTreeObserver();
          if (localViewTreeObserver.isAlive()) {
            localViewTreeObserver.removeOnPreDrawListener(localAttachableView.preDrawListener);
          }
          localAttachableView.preDrawListener = null;
        }
        AttachableView localAttachedView = localAttachTask.view;
        Runnable localDrawCallback = localAttachedView.readyCallback;
        // The callback is taken and cleared before it runs, so it runs once even if it sets a new
        // callback.
        localAttachedView.readyCallback = null;
        if (localDrawCallback != null) {
          localDrawCallback.run();
        }
        return;
      }
    case 20: 
      {
        // Hides the startup cover once the host has drawn, but only if the draw token, generation
        // and session id all match and the UI state code is 3.
        DrawTask localDrawTask = (DrawTask)this.payload;
        long token = localDrawTask.token;
        AttachableView localAttachableView = localDrawTask.view;
        if (token == localAttachableView.drawToken)
        {
          if (localAttachableView.drawListener != null)
          {
            ViewTreeObserver localViewTreeObserver = localAttachableView.contentView.getViewTreeObserver();
            if (localViewTreeObserver.isAlive()) {
              localViewTreeObserver.removeOnDrawListener(localAttachableView.drawListener);
            }
            localAttachableView.drawListener = null;
          }
          long currentGeneration = localAttachableView.generation;
          long generation = localDrawTask.generation;
          if (generation == currentGeneration)
          {
            String currentSessionId = localAttachableView.sessionId;
            String sessionId = localDrawTask.sessionId;
            if ((sessionId.equals(currentSessionId)) && (localAttachableView.uiState.code == 3))
            {
              LoadingOverlayView localLoadingOverlayView = localAttachableView.loadingView;
              String overlaySessionId = localLoadingOverlayView.sessionId;
              long overlayGeneration = localLoadingOverlayView.generation;
              String left = overlaySessionId == null ? "" : overlaySessionId;
              String right = sessionId == null ? "" : sessionId;
              // hide the startup cover once the host drew the same session
              if ((Math.max(0L, overlayGeneration) == Math.max(0L, generation)) && (left.equals(right)))
              {
                localLoadingOverlayView.suppressed = true;
                // The retry callback is removed and both texts are cleared so that nothing makes
                // the hidden cover show text again.
                localLoadingOverlayView.removeCallbacks(localLoadingOverlayView.retryRunnable);
                localLoadingOverlayView.overrideText = null;
                localLoadingOverlayView.fallbackText = null;
                localLoadingOverlayView.setVisibility(View.GONE);
                LegacyPlayerUtils.logPlayback("startup-cover-complete", "sessionId=" + localLoadingOverlayView.sessionId + " generation=" + localLoadingOverlayView.generation + " reason=playback-host-drawn");
              }
            }
          }
        }
        return;
      }
    case 21: 
      flushPending();
      return;
    case 22: 
      ((RtspEventHandler)this.payload).getClass();
      return;
    case 23: 
      restartOnNetworkChange();
      return;
    case 24: 
      {
        PlayerHandle localPlayerHandle = (PlayerHandle)this.payload;
        // Republishes every 5000 ms while healthCheckRunning. An interrupted sleep ends early, so
        // an interrupt causes an immediate republish if the flag is still set.
        while (localPlayerHandle.healthCheckRunning)
        {
          try
          {
            Thread.sleep(5000L);
          }
          catch (InterruptedException localInterruptedException) {}
          if (!localPlayerHandle.healthCheckRunning) {
            break;
          }
          localPlayerHandle.republish("health-check");
        }
        return;
      }
    case 25: 
      {
        // Accepts DLNA HTTP connections while running, admitting each one only if a request slot
        // is free.
        DlnaHttpServer localDlnaHttpServer = (DlnaHttpServer)this.payload;
        while (localDlnaHttpServer.running)
        {
          Socket localSocket;
          try
          {
            localSocket = localDlnaHttpServer.serverSocket.accept();
            PlaybackControlHolder localConnectionLimiter = localDlnaHttpServer.requestSlots;
            AtomicInteger activeCount = (AtomicInteger)localConnectionLimiter.buffer;
            boolean admitted;
            // A slot is taken by incrementing first and given back when over the limit; with a
            // size of 16, the seventeenth concurrent connection raises the count to 17 and drops
            // it back to 16.
            if (activeCount.incrementAndGet() <= localConnectionLimiter.size)
            {
              admitted = true;
            }
            else
            {
              activeCount.decrementAndGet();
              admitted = false;
            }
            if (admitted)
            {
              long connectionId = localDlnaHttpServer.requestCounter.incrementAndGet();
              if (localDlnaHttpServer.log.isEnabled("dlna-http", "accepted"))
              {
                CastLog acceptLog = localDlnaHttpServer.log;
                StringBuilder localStringBuilder = new StringBuilder().append(DlnaHttpServer.requestIdPrefix(connectionId)).append("remote=");
                String remoteHost = localSocket.getInetAddress() == null ? "" : localSocket.getInetAddress().getHostAddress();
                acceptLog.debug("dlna-http", "accepted", localStringBuilder.append(DlnaHttpServer.hostPort(localSocket.getPort(), remoteHost)).append(" active=").append(((AtomicInteger)localDlnaHttpServer.requestSlots.buffer).get()).append(" max=").append(16).toString());
              }
              ThreadPoolExecutor localExecutor = localDlnaHttpServer.executor;
              // With no executor, the admitted socket is closed and finished as
              // connection-rejected with reason executor-stopped.
              if (localExecutor == null)
              {
                try
                {
                  localSocket.close();
                }
                catch (Exception localException) {}
                localDlnaHttpServer.finishRequest(connectionId, localSocket.getInetAddress() == null ? "" : localSocket.getInetAddress().getHostAddress(), localSocket.getPort(), new AtomicBoolean(false), "connection-rejected", "reason=executor-stopped");
                continue;
              }
              try
              {
                localExecutor.execute(new ReceiverTask(localDlnaHttpServer, localSocket, connectionId, 5));
                continue;
              }
              catch (RejectedExecutionException localRejectedExecutionException)
              {
                try
                {
                  localSocket.close();
                }
                catch (Exception localException) {}
                // A rejection is logged with the executor's active and queued counts, so a full
                // pool can be told apart from a stopped one.
                localDlnaHttpServer.finishRequest(connectionId, localSocket.getInetAddress() == null ? "" : localSocket.getInetAddress().getHostAddress(), localSocket.getPort(), new AtomicBoolean(false), "connection-rejected", "reason=executor-rejected executorActive=" + localExecutor.getActiveCount() + " executorQueued=" + localExecutor.getQueue().size() + " executorQueueCapacity=16");
                continue;
              }
            }
            CastLog rejectLog = localDlnaHttpServer.log;
            StringBuilder localStringBuilder = new StringBuilder().append("remote=");
            String remoteHost = localSocket.getInetAddress() == null ? "" : localSocket.getInetAddress().getHostAddress();
            rejectLog.warn("dlna-http", "connection-rejected", localStringBuilder.append(DlnaHttpServer.hostPort(localSocket.getPort(), remoteHost)).append(" active=").append(((AtomicInteger)localDlnaHttpServer.requestSlots.buffer).get()).append(" max=").append(16).toString());
          }
          catch (Exception localException)
          {
            // An accept error while running records startError and stops the loop; an IOException
            // with a null message is stored as "IOException: ". After a stop, continue simply ends
            // the loop.
            if (localDlnaHttpServer.running)
            {
              StringBuilder localStringBuilder = new StringBuilder().append(localException.getClass().getSimpleName()).append(": ");
              String message = localException.getMessage();
              if (message == null) {
                message = "";
              }
              localDlnaHttpServer.startError = localStringBuilder.append(message).toString();
              localDlnaHttpServer.log.warn("dlna-http", "accept-error", "error=" + localException.getMessage());
              localDlnaHttpServer.running = false;
            }
            continue;
          }
          // over the connection limit
          try
          {
            localSocket.close();
          }
          catch (Exception localException) {}
        }
        return;
      }
    case 26: 
      // Removes the payload key from the probe registry.
      MediaProbe.probeHistory.remove((String)this.payload);
      return;
    case 27: 
      notifyListeners();
      return;
    case 28: 
      scheduleNetworkChange();
      return;
    case 30: 
      {
        // The background MIME probe of a DLNA media URI: probeMimeType caches what it finds, and
        // the key leaves the in-flight registry whatever the outcome, so a later request may
        // probe again once the cached entry expires.
        String[] probe = (String[])this.payload;
        try
        {
          MediaProbe.probeMimeType(probe[0], probe[1]);
        }
        finally
        {
          MediaProbe.probeHistory.remove(probe[2]);
        }
        return;
      }
    default: 
      // The priority change is attempted before the payload runs; if it throws, the error is
      // ignored and the payload still runs.
      try
      {
        ThreadPoolExecutor sharedPool = AsyncValueCache.executor;
        // THREAD_PRIORITY_BACKGROUND
        android.os.Process.setThreadPriority(10);
      }
      catch (Throwable localThrowable) {}
      ((Runnable)this.payload).run();
      return;
    }
  }
  
  /**
   * Builds an opcode 30 task: the background MIME probe of uri (logged under prefix) whose
   * in-flight registry key is key.
   */
  public DispatchTask(String uri, String prefix, String key)
  {
    // The payload array keeps the order uri, prefix, key, which is the order opcode 30 reads it
    // back.
    this.opcode = 30;
    this.payload = new String[] { uri, prefix, key };
  }
  
  public DispatchTask(RtspEventHandler paramRtspEventHandler, LiveFeedbackSnapshot paramSessionTag)
  {
    this.opcode = 22;
    this.payload = paramRtspEventHandler;
  }
}
