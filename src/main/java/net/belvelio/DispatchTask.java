/*
 * Packs one deferred action into a Runnable: an integer kind picks the branch in run, and three
 * untyped slots carry its target, payload and extra arguments, which each branch casts back to the
 * types it expects. Kind 0 evicts a cache entry owned by a given session, kinds 1 and 2 forward
 * info or a result to the renderer bound to a playback token, and any other kind runs an error
 * teardown on the player under its locks before notifying the renderer.
 */
package net.belvelio;

import app.playback.SampleData;

import app.cache.net.MatchCondition;
import app.cache.net.SessionHandle;

import app.runtime.control.RuntimeCommand;

import errors.PlaybackError;

import app.capability.TrackRenderer;
import app.capability.VideoFormat;


public final class DispatchTask implements Runnable {
  public final int kind;
  public final Object target;
  public final Object payload;
  public final Object extra;
  public DispatchTask(int kind, Object target, Object payload, Object extra) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
    this.extra = extra;
  }
  /**
   * Builds a kind 1 task; here the session id goes in payload and the token in extra, the reverse
   * of the slot order that kind 2 reads.
   */
  public DispatchTask(
      com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer nativePlayer,
      SampleData playbackToken,
      String sessionId) {
    kind = 1;
    target = nativePlayer;
    extra = playbackToken;
    payload = sessionId;
  }
  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        TextStyleCache cache = (TextStyleCache) target;
        String key = (String) payload;
        // The owner arrives wrapped as element 0 of an MdnsSession array passed in extra.
        MdnsSession owner = ((MdnsSession[]) extra)[0];
        // Drops the entry only while it still belongs to this session.
        synchronized (cache) {
          ServiceEntry entry = (ServiceEntry) cache.styles.get(key);
          if (entry != null && entry.session == owner) {
            cache.styles.remove(key);
          }
        }
      }
      case 1 -> {
        com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer player =
            (com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer) target;
        SampleData token = (SampleData) extra;
        // When no renderer is returned for the token, the report is skipped.
        TrackRenderer renderer = player.rendererForToken(token);
        if (renderer != null) {
          ((SessionHandle) renderer).reportInfo(token.durationUs, (String) payload);
        }
      }
      case 2 -> {
        com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer player =
            (com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer) target;
        SampleData token = (SampleData) payload;
        TrackRenderer renderer = player.rendererForToken(token);
        if (renderer != null) {
          ((SessionHandle) renderer).deliverResult(token.durationUs, (VideoFormat) extra);
        }
      }
      default -> {
        com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer self =
            (com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer) target;
        SampleData token = (SampleData) payload;
        PlaybackError error = (PlaybackError) extra;
        RuntimeCommand command;
        long id;
        long duration;
        SampleData failure;
        int teardownResult;
        // Locks are taken lifecycleLock first and stateLock inside it; a stale token ends the task
        // before any state changes, while a null from detachSessionIfCurrent ends it after avState
        // has already been set.
        synchronized (self.lifecycleLock) {
          synchronized (self.stateLock) {
            if (!self.isTokenCurrent(token)) {
              return;
            }
            self.avState = 10;
          }
          command = self.detachSessionIfCurrent(token.timestampUs);
          if (command == null) {
            return;
          }
          synchronized (self.stateLock) {
            self.avState = 10;
            id = self.sessionId;
            duration = token.durationUs;
            // The failure token is rebuilt from the player's current session id and request
            // counter, keeping the original duration and payload, and it is this token that the
            // renderer lookup below uses.
            failure =
                new SampleData(
                    id, duration, self.requestCounter, (MatchCondition) token.payload);
          }
          teardownResult = self.enqueueTeardown(command, false);
        }
        // Pipeline release runs outside lifecycleLock, and releaseDrainGate sits in finally so the
        // gate is released even if releasePipelines throws.
        if (teardownResult == 3) {
          try {
            self.releasePipelines(command, false);
          } finally {
            self.releaseDrainGate();
          }
        }
        if (teardownResult != 1) {
          self.postStatus(
              id, "native lifecycle error teardown ".concat(com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer.describeTeardown(teardownResult)));
        }
        TrackRenderer renderer = self.rendererForToken(failure);
        if (renderer != null) {
          ((SessionHandle) renderer).updateState(duration, error);
        }
      }
    }
  }
}
