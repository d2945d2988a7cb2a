/*
 * Each constructor gives the generic Object fields a different meaning, and each group of methods
 * casts them to the types its constructor stores. As an event session, the fields hold source,
 * identity, session id, start time and catalog, and newEvent numbers events upward from 1. As a
 * media claim, begin records a media and its DIDL text, setResult attaches a codec/data pair tied
 * to that media and a tick, and claim and hasPending read that pair through currentState. As a
 * guard, the third constructor stores a stream, a done flag, diagnostics, a position, canvas state
 * and load parameters for finish.
 */
package pritetia.upload;

import app.castplayer.StandaloneClock;

import app.access.CastSessionOwner;
import app.access.SessionInfo;

import delegate.Delegate;

import app.capability.CanvasState;
import app.capability.LoaderParams;
import app.capability.MediaSource2;

import cast.extension.SessionDiagnostics;
import cast.extension.TextPair;

import dev.pritetia.Identity;
import dev.pritetia.PriteTiaEventCatalog;
import dev.pritetia.Source;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import receiver.support.ReceiverSupport;

/**
 * Shared state holder: depending on the constructor it keeps an event session,
 * a pending media claim, or a one-shot completion guard.
 */
public final class EventSession {
  public Object sessionId;
  public Object identity;
  /**
   * Holds the event counter in session mode, the result tick in claim mode (-1 when no result is
   * stored), and the stream position in guard mode.
   */
  public long sequence;
  public Object eventCatalog;
  public Object source;
  public Object sessionStartedAt;

  public EventSession(
      Source source,
      Identity identity,
      String sessionId,
      String sessionStartedAt,
      PriteTiaEventCatalog eventCatalog) {
    // Starting at 0 makes the first newEvent carry sequence 1.
    this.sequence = 0;
    ReceiverSupport.requireNonNull(source, "source");
    this.source = source;
    ReceiverSupport.requireNonNull(identity, "identity");
    this.identity = identity;
    ReceiverSupport.requireNonEmpty(sessionId, "sessionId");
    this.sessionId = sessionId;
    ReceiverSupport.requireNonEmpty(sessionStartedAt, "sessionStartedAt");
    this.sessionStartedAt = sessionStartedAt;
    ReceiverSupport.requireNonNull(eventCatalog, "eventCatalog");
    this.eventCatalog = eventCatalog;
    // The catalog checks the source only after every null and empty check has passed.
    eventCatalog.validateSource(source);
  }

  /**
   * Starts in the same empty claim state that reset produces: no source, empty DIDL text, no
   * result and sequence -1.
   */
  public EventSession() {
    this.sessionId = "";
    this.identity = CastSessionOwner.fromDidl("");
    this.sequence = -1;
    this.eventCatalog = TextPair.EMPTY;
  }

  public EventSession(
      Delegate eventStream,
      AtomicBoolean done,
      SessionDiagnostics diagnostics,
      long position,
      CanvasState canvasState,
      LoaderParams loadContext) {
    this.eventCatalog = eventStream;
    this.source = done;
    this.identity = diagnostics;
    this.sequence = position;
    this.sessionId = canvasState;
    this.sessionStartedAt = loadContext;
  }

  public synchronized EventEnvelope newEvent(
      String stableEventId,
      String occurredAt,
      String category,
      String eventName,
      Map<String, Object> rawFields) {
    // Copies into a LinkedHashMap, so the caller's map is left unchanged and insertion order is
    // kept; a null map means no fields.
    Map<String, Object> fields =
        rawFields == null
            ? new LinkedHashMap<String, Object>()
            : new LinkedHashMap<String, Object>(rawFields);
    // The fields are prepared, checked and validated before the counter moves, so if any step
    // throws, sequence stays unchanged.
    MediaSessionEditor.prepareFields(fields);
    FieldChecks.checkFields(fields);
    String resolvedType =
        ((PriteTiaEventCatalog) eventCatalog).validateEvent(category, eventName, fields);
    sequence += 1;
    return new EventEnvelope(
        ((PriteTiaEventCatalog) eventCatalog).catalogVersion,
        stableEventId,
        occurredAt,
        occurredAt,
        (Source) source,
        (Identity) identity,
        new SessionInfo((String) sessionId, (String) sessionStartedAt, sequence, 2),
        category,
        eventName,
        fields,
        resolvedType);
  }

  /**
   * Starting a claim clears any earlier result, so hasPending stays false until setResult records
   * one for this media.
   */
  public synchronized void begin(String didlMetadata, MediaSource2 media) {
    this.source = media;
    this.sessionId = didlMetadata;
    this.identity = CastSessionOwner.fromDidl(didlMetadata);
    this.sessionStartedAt = null;
    this.sequence = -1;
    this.eventCatalog = TextPair.EMPTY;
  }

  public synchronized void reset() {
    source = null;
    sessionId = "";
    identity = CastSessionOwner.fromDidl("");
    sessionStartedAt = null;
    sequence = -1;
    eventCatalog = TextPair.EMPTY;
  }

  public synchronized String payloadFor(MediaSource2 media) {
    // Matches by object identity, not equals, so an equal but different media object gets the
    // empty string.
    return media != null && media == source ? (String) sessionId : "";
  }

  public synchronized MediaSource2 claim(long position, MediaSource2 media) {
    TextPair pending = currentState(position, media);
    // An empty codec part counts as no result.
    if (pending.first.isEmpty()) {
      return null;
    }
    // The data part becomes the new DIDL text, and the codec part is resolved to the media that
    // now becomes the source.
    sessionId = pending.second;
    CastSessionOwner owner = CastSessionOwner.fromDidl(pending.second);
    identity = owner;
    MediaSource2 claimed = owner.resolveMedia(pending.first);
    source = claimed;
    // Clears the consumed result, so the same result cannot be claimed twice.
    sessionStartedAt = null;
    sequence = -1;
    eventCatalog = TextPair.EMPTY;
    return claimed;
  }

  public synchronized boolean hasPending(long position, MediaSource2 media) {
    return !currentState(position, media).first.isEmpty();
  }

  public synchronized void setResult(MediaSource2 media, long tick, String codec, String data) {
    // The old result is cleared before the media check, so a call for a media other than the
    // current source leaves no result at all.
    sessionStartedAt = null;
    sequence = -1;
    eventCatalog = TextPair.EMPTY;
    if (media != source) {
      return;
    }
    sessionStartedAt = media;
    sequence = tick;
    eventCatalog =
        new TextPair(
            codec == null ? "" : codec,
            data == null ? "" : data,
            false);
  }

  public synchronized TextPair currentState(long position, MediaSource2 media) {
    // The stored pair is returned only when media is both the result's media and the current
    // source, and position equals the stored tick; for example, a result set at tick 5 is not
    // visible at position 6.
    return media != sessionStartedAt || media != source || position != sequence
        ? TextPair.EMPTY
        : (TextPair) eventCatalog;
  }

  // Runs at most once; the AtomicBoolean guards against repeated calls.
  public void finish(StandaloneClock decision) {
    // All values are read before the done flag is tested.
    long sessionLoadStartMs = decision.lastElapsedRealtime;
    String sessionTrackInfo = decision.playbackParameters;
    String sessionMimeType = (String) decision.clock;
    long position = decision.positionUs;
    boolean playing = decision.started;
    LoaderParams loadContext = (LoaderParams) sessionStartedAt;
    Delegate eventStreamName = (Delegate) eventCatalog;
    long streamPosition = sequence;
    CanvasState canvasState = (CanvasState) sessionId;
    long revision = canvasState.revision;
    String focusedWindowId = canvasState.focusedWindowId;
    String canvasId = canvasState.canvasId;
    // compareAndSet tests and sets the flag in one atomic step, so two threads cannot both get
    // past this point.
    if (!((AtomicBoolean) source).compareAndSet(false, true)) {
      return;
    }
    try {
      SessionDiagnostics diag = (SessionDiagnostics) identity;
      if (diag != null) {
        diag.reconcileImageCanvas(decision);
      }
    } finally {
      // Runs in finally, so this check happens even if reconcileImageCanvas throws. The stream is
      // refreshed only while playing and when position, mime type, track info and load start match
      // the stored position, canvas id, focused window id and revision.
      boolean isEmptyCheck =
          playing
              && position == streamPosition
              && sessionMimeType.equals(canvasId)
              && sessionTrackInfo.equals(focusedWindowId)
              && sessionLoadStartMs == revision;
      if (isEmptyCheck) {
        eventStreamName.refresh(loadContext);
      }
    }
  }
}
