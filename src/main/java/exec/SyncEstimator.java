/*
 * Tracks sync between frame timestamps and audio output positions for one transport plan, decides
 * per frame whether to play, hold or drop, and runs a stall state machine for live plans. Frame
 * stamps arrive through recordFrame, gated frames through markGate and evaluated frames through
 * evaluate. Output positions arrive through update only while start has been called and stop has
 * not. updateOffset pairs the latest frame and output stamps into an offset, median-filtered on
 * the fast path and in low-latency mode. The unsynchronized methods are reached here only from
 * synchronized ones.
 */
package exec;

import app.cast.dispatch.BackoffState;

import app.capability.LiveTransportPlan;

public final class SyncEstimator {
  public final boolean lowLatency;
  public final boolean isLive;
  public final boolean useFastPath;
  public final long shortWindowMs;
  public final long gapToleranceUs;
  public final long staleLimitUs;
  /**
   * Ring of recent offsets for median, indexed by writeIndex with sampleCount capped at three.
   */
  public final long[] recentDeltas = new long[3];
  // 1: not live, 2: waiting for fresh input, 3: live and in sync, 4: stalled
  public int state;

  /**
   * earliestEventUs holds the highest frame value passed to markGate, and latestEventUs the
   * highest passed to evaluate.
   */
  public long earliestEventUs = Long.MIN_VALUE;
  public long latestEventUs = Long.MIN_VALUE;
  public long maxPositionUs = Long.MIN_VALUE;
  /**
   * Frame stamp pair used by updateOffset: the last accepted timestamp and its wall time.
   */
  public long lastTimestampUs = Long.MIN_VALUE;
  public long lastWallTimeUs;
  /**
   * Output stamp pair: the highest output position and its output time, set in recordOutput.
   */
  public long lastWallClockUs = Long.MIN_VALUE;
  public long offsetUs = Long.MIN_VALUE;
  public boolean valid;
  public int sampleCount;
  public int writeIndex;
  public long syncAnchorUs = Long.MIN_VALUE;
  public long syncAnchorWallUs = Long.MIN_VALUE;
  public long updateCount;
  public long reservedCount;
  public long lastSampleTimeUs;
  public long lastInputTimeUs;
  public long maxPositionAtUs;
  public long lastAudioUs;
  public long pendingStallStart;

  public long lastPositionUs = Long.MIN_VALUE;
  public long lastAudioTimeUs;
  /**
   * -1 means no settle timer is running.
   */
  public long candidateTimeUs = -1;
  public boolean settled = true;
  public boolean resyncRequested;

  /**
   * Set by partialReset and checked by recordOutput, and nothing shown here clears it.
   */
  public long resetAnchorUs = Long.MIN_VALUE;

  public long dropCount;
  public long holdCount;
  public long resetCount;
  public long stallCount;
  public long accumulatedStallUs;
  public long stallStartUs;

  /** True between the audio output's start and stop callbacks. */
  public boolean outputRunning;

  /**
   * A null plan acts as topology 1 and profile 1: not low-latency, not live, no fast path, a 67 ms
   * window, 200,000 tolerance and state 1. Low-latency (2 or 4) and live (5) never both hold.
   */
  public SyncEstimator(LiveTransportPlan plan) {
    int topo = plan != null ? plan.topology : 1;
    int profile = plan != null ? plan.contentProfile : 1;
    this.lowLatency = topo == 4 || topo == 2;
    this.isLive = topo == 5;
    this.useFastPath = plan != null && plan.isGame();
    this.shortWindowMs = useFastPath ? 34L :
        profile == 4 ? 250L : 67L;
    this.gapToleranceUs = profile == 3 ? 800_000L : 200_000L;
    this.staleLimitUs = 160_000L;
    this.state = isLive ? 2 : 1;
  }

  /**
   * Only positive overflow is capped, and negative b is added directly.
   */
  public static long saturatedAdd(long a, long b) {
    return b > 0 && a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
  }

  /**
   * Maps the unset sentinel and negatives to 0.
   */
  public static long clampToZero(long value) {
    return value == Long.MIN_VALUE ? 0 : Math.max(0, value);
  }

  public synchronized void reset() {
    resetCount++;
    lastWallClockUs = Long.MIN_VALUE;
    offsetUs = Long.MIN_VALUE;
    valid = false;
    sampleCount = 0;
    writeIndex = 0;
    syncAnchorUs = Long.MIN_VALUE;
    syncAnchorWallUs = Long.MIN_VALUE;
    lastAudioUs = 0;
  }

  public synchronized void countDrop() {
    dropCount++;
  }

  // Median of the last three offsets once the ring buffer is full.
  public long median(long value) {
    recentDeltas[writeIndex] = value;
    writeIndex = (writeIndex + 1) % recentDeltas.length;
    sampleCount = Math.min(recentDeltas.length, sampleCount + 1);
    // Before the ring fills, the first slot is returned. Example after a reset: inputs 10 and then
    // 30 both return 10, and a third input of 20 returns the median 20.
    if (sampleCount == 1) {
      return value;
    }
    if (sampleCount < recentDeltas.length) {
      return recentDeltas[0];
    }
    long a = recentDeltas[0];
    long b = recentDeltas[1];
    long c = recentDeltas[2];
    // Orders a <= b, after which max(a, min(b, c)) is the middle value.
    if (a > b) {
      long t = a;
      a = b;
      b = t;
    }
    return Math.max(a, b <= c ? b : c);
  }

  public synchronized void softReset() {
    partialReset();
  }

  /**
   * Live plans only: clears all timing state and enters stall state 4.
   */
  public synchronized int handleStall(long wallNowUs) {
    if (!isLive) {
      return state;
    }
    hardReset();
    startStall(wallNowUs);
    return state;
  }

  public synchronized int refreshState(long wallNowUs) {
    updateStallState(wallNowUs);
    return state;
  }

  /**
   * Counts and timestamps a stall only while none is open, because stallStartUs stays nonzero
   * until updateStallState recovers.
   */
  public void startStall(long nowUs) {
    if (stallStartUs == 0) {
      stallCount++;
      stallStartUs = Math.max(0, nowUs);
    }
    state = 4;
  }

  /**
   * Live plans only. fresh needs the markGate and evaluate maxima within gapToleranceUs of each
   * other. inputFresh needs both the last markGate and the last evaluate within 300 of nowUs, in
   * the caller's wall units. inputStale fires past 1200.
   */
  public void updateStallState(long nowUs) {
    if (!isLive) {
      return;
    }
    boolean fresh =
        earliestEventUs != Long.MIN_VALUE
            && latestEventUs != Long.MIN_VALUE
            && Math.abs(latestEventUs - earliestEventUs) <= gapToleranceUs;
    boolean inputFresh =
        lastSampleTimeUs > 0
            && lastInputTimeUs > 0
            && nowUs - lastSampleTimeUs <= 300L
            && nowUs - lastInputTimeUs <= 300L;
    boolean inputStale =
        earliestEventUs != Long.MIN_VALUE
            && latestEventUs != Long.MIN_VALUE
            && (nowUs - lastSampleTimeUs > 1200L || nowUs - lastInputTimeUs > 1200L);
    // The waiting state only advances to in-sync here and never stalls directly.
    if (state == 2) {
      if (fresh && inputFresh) {
        state = 3;
      }
      return;
    }
    if (state == 3 && inputStale) {
      pendingStallStart = 0;
      startStall(nowUs);
      return;
    }
    // An offset outside -120,000 to 45,000 must persist 500 wall units before a hard reset into a
    // stall. For example, out of range at 1000 and still out at 1500 resets. pendingStallStart is
    // at least 1, so 0 keeps meaning not pending.
    if (state == 3 && offsetUs != Long.MIN_VALUE) {
      if (offsetUs < -120_000 || offsetUs > 45_000) {
        if (pendingStallStart == 0) {
          pendingStallStart = Math.max(1, nowUs);
        } else if (nowUs - pendingStallStart >= 500L) {
          hardReset();
          startStall(nowUs);
          return;
        }
      } else {
        pendingStallStart = 0;
      }
    }
    // Recovery needs markGate and evaluate to refill both maxima after the hard reset. It then
    // adds the elapsed stall to accumulatedStallUs.
    if (state == 4 && fresh && inputFresh) {
      accumulatedStallUs += Math.max(0, nowUs - stallStartUs);
      stallStartUs = 0;
      state = 3;
      pendingStallStart = 0;
    }
  }

  /**
   * Low-latency only: keeps the highest timestamp, or else the markGate maximum, as resetAnchorUs,
   * and clears the evaluate maximum and offset state. Output reports are then ignored until
   * evaluate runs again, and after that they must be within gapToleranceUs below the anchor or
   * beyond it.
   */
  public void partialReset() {
    if (lowLatency) {
      resetAnchorUs = maxPositionUs != Long.MIN_VALUE ? maxPositionUs : earliestEventUs;
      latestEventUs = Long.MIN_VALUE;
      lastWallClockUs = Long.MIN_VALUE;
      offsetUs = Long.MIN_VALUE;
      valid = false;
      sampleCount = 0;
      writeIndex = 0;
      syncAnchorUs = Long.MIN_VALUE;
      syncAnchorWallUs = Long.MIN_VALUE;
      lastInputTimeUs = 0;
      lastAudioUs = 0;
    }
  }

  public void hardReset() {
    earliestEventUs = Long.MIN_VALUE;
    latestEventUs = Long.MIN_VALUE;
    maxPositionUs = Long.MIN_VALUE;
    lastTimestampUs = Long.MIN_VALUE;
    lastWallTimeUs = 0;
    lastWallClockUs = Long.MIN_VALUE;
    offsetUs = Long.MIN_VALUE;
    valid = false;
    sampleCount = 0;
    writeIndex = 0;
    syncAnchorUs = Long.MIN_VALUE;
    syncAnchorWallUs = Long.MIN_VALUE;
    lastSampleTimeUs = 0;
    lastInputTimeUs = 0;
    maxPositionAtUs = 0;
    lastAudioUs = 0;
    pendingStallStart = 0;
  }

  /**
   * Projects both stamp pairs to the later wall time, scaling wall deltas by 1000, and takes
   * output minus frame. Example: frame 1,000,000 at wall 100 and output 990,000 at wall 110 give
   * expected 1,010,000, observed 990,000 and offset -20,000.
   */
  public void updateOffset() {
    if (lastTimestampUs == Long.MIN_VALUE || lastWallClockUs == Long.MIN_VALUE
        || lastWallTimeUs <= 0 || lastAudioUs <= 0) {
      valid = false;
      return;
    }
    long lastWall = Math.max(lastWallTimeUs, lastAudioUs);
    long wallDeltaMs = lastWall - lastWallTimeUs;
    long audioDeltaMs = lastWall - lastAudioUs;
    // The fast path allows at most 34 wall units between the two stamps and always median-filters.
    if (useFastPath) {
      if (wallDeltaMs > 34L || audioDeltaMs > 34L) {
        valid = false;
        return;
      }
      long expectedUs = saturatedAdd(lastTimestampUs, wallDeltaMs * 1000L);
      long observedUs = saturatedAdd(lastWallClockUs, audioDeltaMs * 1000L);
      offsetUs = median(observedUs - expectedUs);
      valid = true;
      return;
    }
    // Otherwise the pair may be up to shortWindowMs apart in low-latency mode, or 500 otherwise.
    long windowMs = lowLatency ? shortWindowMs : 500L;
    if (wallDeltaMs > windowMs || audioDeltaMs > windowMs) {
      valid = false;
      return;
    }
    long expectedUs = saturatedAdd(lastTimestampUs, wallDeltaMs * 1000L);
    long observedUs = saturatedAdd(lastWallClockUs, audioDeltaMs * 1000L);
    long newOffset = observedUs - expectedUs;
    if (lowLatency) {
      // Low-latency mode filters a pair only when both sides are newer than the previous anchor,
      // so the same pair never enters the median twice. A repeat stays valid only if an earlier
      // offset exists.
      if (lastTimestampUs > syncAnchorUs && lastWallClockUs > syncAnchorWallUs) {
        syncAnchorUs = lastTimestampUs;
        syncAnchorWallUs = lastWallClockUs;
        offsetUs = median(newOffset);
        updateCount++;
      } else {
        valid = sampleCount > 0;
        return;
      }
    } else {
      // Other modes use the raw offset without filtering.
      offsetUs = newOffset;
    }
    valid = true;
  }

  /**
   * Low-latency mode accepts output positions only after evaluate has set latestEventUs and near
   * or beyond resetAnchorUs. Live plans also drop positions more than gapToleranceUs past the
   * evaluate maximum. lastWallClockUs never moves backwards.
   */
  public synchronized void recordOutput(long outputPtsUs, long outputTimeMs) {
    if (!lowLatency || latestEventUs != Long.MIN_VALUE
        && (resetAnchorUs == Long.MIN_VALUE
        || saturatedAdd(outputPtsUs, gapToleranceUs) >= resetAnchorUs)) {
      if (isLive && (latestEventUs == Long.MIN_VALUE
          || outputPtsUs > latestEventUs + gapToleranceUs)) {
        return;
      }
      lastWallClockUs = lastWallClockUs != Long.MIN_VALUE
          ? Math.max(lastWallClockUs, outputPtsUs) : outputPtsUs;
      // A non-positive output time leaves lastAudioUs at 0, which updateOffset treats as missing.
      lastAudioUs = Math.max(0L, outputTimeMs);
      updateOffset();
    }
  }

  /**
   * Live plans discard timestamps until markGate has run, and discard any timestamp more than
   * gapToleranceUs past the markGate maximum.
   */
  public void recordTimestamp(long rawPtsUs, long wallClockUs, boolean validAudio) {
    if (isLive && (earliestEventUs == Long.MIN_VALUE
        || rawPtsUs > earliestEventUs + gapToleranceUs)) {
      return;
    }
    long wallNow = Math.max(0, wallClockUs);
    // Only valid, strictly increasing timestamps with non-decreasing wall time move the frame
    // stamp. maxPositionUs below still tracks any higher timestamp.
    if (validAudio && rawPtsUs > lastTimestampUs && wallNow >= lastWallTimeUs) {
      if (lowLatency) {
        // Compares timestamp progress with wall progress times 1000. A mismatch of 50,000 or more
        // unsettles and raises resyncRequested once. Settling needs 1000 wall units since the last
        // such mismatch. Example: a timestamp advance of 100,000 over 40 wall units leaves 60,000
        // and unsettles.
        if (lastPositionUs != Long.MIN_VALUE && lastAudioTimeUs > 0
            && rawPtsUs > lastPositionUs && wallNow > lastAudioTimeUs) {
          long dP = rawPtsUs - lastPositionUs;
          long dW = wallNow - lastAudioTimeUs;
          // The scaled wall delta and the difference saturate instead of wrapping.
          long drift = dW > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : dW * 1000;
          long diff = drift > 0 && dP < Long.MIN_VALUE + drift ? Long.MIN_VALUE : dP - drift;
          long absDrift = diff == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(diff);
          lastPositionUs = rawPtsUs;
          lastAudioTimeUs = wallNow;
          if (absDrift >= 50_000L) {
            candidateTimeUs = wallNow;
            if (settled) {
              settled = false;
              resyncRequested = true;
            }
          } else if (!settled) {
            if (candidateTimeUs < 0) {
              candidateTimeUs = wallNow;
            } else if (wallNow - candidateTimeUs >= 1_000L) {
              settled = true;
              candidateTimeUs = -1L;
            }
          }
        } else {
          lastPositionUs = rawPtsUs;
          lastAudioTimeUs = wallNow;
          candidateTimeUs = -1L;
        }
      }
      lastTimestampUs = rawPtsUs;
      lastWallTimeUs = wallNow;
    }
    if (rawPtsUs > maxPositionUs) {
      maxPositionUs = rawPtsUs;
      maxPositionAtUs = wallNow;
    }
    // Low-latency mode recomputes the offset only on the next output report, and other modes
    // recompute it immediately.
    if (lowLatency) {
      valid = false;
    } else {
      updateOffset();
    }
  }

  /**
   * Projects maxPositionUs forward by the wall time since it was set, capped at 500 and scaled by
   * 1000, and flags timestamps beyond that plus staleLimitUs. Example: max 1,000,000 set at wall
   * 100 with now 300 gives a limit of 1,360,000.
   */
  public boolean shouldResync(long ptsUs, long wallNowUs) {
    long maxAdvancedPts = useFastPath && maxPositionUs == Long.MIN_VALUE ? earliestEventUs :
        maxPositionUs != Long.MIN_VALUE && maxPositionAtUs > 0 ?
            saturatedAdd(maxPositionUs,
                Math.min(Math.max(0, Math.max(0, wallNowUs) - maxPositionAtUs), 500) * 1000L) :
            maxPositionUs;
    return ptsUs > saturatedAdd(maxAdvancedPts, staleLimitUs);
  }

  public synchronized boolean consumeResyncFlag() {
    boolean flag = resyncRequested;
    resyncRequested = false;
    return flag;
  }

  /**
   * Truncates toward zero, and returns Long.MIN_VALUE while the offset is invalid.
   */
  public synchronized long getOffsetMs() {
    return valid ? offsetUs / 1000 : Long.MIN_VALUE;
  }

  // Result codes: 1 play, 2 hold, 3 drop.
  public synchronized BackoffState evaluate(long frameSpanUs, long wallClockUs) {
    // Stamps the input time that inputFresh checks before any early return.
    lastInputTimeUs = Math.max(0, wallClockUs);
    // Low-latency mode holds until markGate has seen a first frame.
    if (lowLatency && earliestEventUs == Long.MIN_VALUE) {
      holdCount++;
      return new BackoffState(frameSpanUs, 2, false);
    }
    latestEventUs =
        latestEventUs == Long.MIN_VALUE ? frameSpanUs : Math.max(latestEventUs, frameSpanUs);
    updateStallState(wallClockUs);
    // Modes that are not low-latency always play after the state update.
    if (!lowLatency) {
      return new BackoffState(frameSpanUs, 1, false);
    }
    // Drops frames more than gapToleranceUs behind the highest timestamp, or behind the markGate
    // maximum if none exists. With tolerance 200,000 and max 1,000,000, anything below 800,000
    // drops.
    long resetTarget = maxPositionUs == Long.MIN_VALUE ? earliestEventUs : maxPositionUs;
    if (saturatedAdd(frameSpanUs, gapToleranceUs) < resetTarget) {
      dropCount++;
      return new BackoffState(frameSpanUs, 3, false);
    }
    // Outside the fast path with no recorded timestamp, the stale limit sits near Long.MIN_VALUE,
    // so nearly every frame holds.
    if (shouldResync(frameSpanUs, wallClockUs)) {
      holdCount++;
      return new BackoffState(frameSpanUs, 2, false);
    }
    return new BackoffState(frameSpanUs, 1, false);
  }

  /**
   * Low-latency gating: true when a frame runs more than the gate (120,000 on the fast path, else
   * 250,000) past the markGate maximum and further than the wall gap since the previous call,
   * times 1000 plus the gate, allows. Example: span 400,000 after a gap of 100 exceeds 350,000, so
   * the frame is gated.
   */
  public synchronized boolean markGate(long frameSpanUs, long wallClockUs) {
    long gateUs = useFastPath ? 120_000L : 250_000L;
    long wallNow = Math.max(0, wallClockUs);
    long spanUs = earliestEventUs == Long.MIN_VALUE
        ? 0 : Math.max(0, frameSpanUs - earliestEventUs);
    long gap =
        lastSampleTimeUs <= 0 || wallNow < lastSampleTimeUs
            ? 0 : wallNow - lastSampleTimeUs;
    long gapUs = gap > Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : gap * 1_000L;
    boolean gated =
        lowLatency
            && earliestEventUs != Long.MIN_VALUE
            && spanUs > gateUs
            && (lastSampleTimeUs <= 0
            || wallNow < lastSampleTimeUs
            || spanUs > saturatedAdd(gapUs, gateUs));
    // Never decreases, and updated only after the gate test so that the test compares against the
    // prior maximum.
    earliestEventUs = earliestEventUs == Long.MIN_VALUE ? frameSpanUs : Math.max(earliestEventUs, frameSpanUs);
    lastSampleTimeUs = wallNow;
    updateStallState(wallNow);
    return gated;
  }

  // Moves the wall clock back by the nanoseconds elapsed between the two stamps.
  public synchronized void recordFrame(
      long ptsUs, long sentNanos, long receivedNanos, long wallClockMs, boolean validAudio) {
    long elapsedNanos = receivedNanos - sentNanos;
    // Subtracts whole milliseconds of transit from wallClockMs. Example: 25,400,000 ns at wall
    // 1000 gives 975. A negative transit, or one longer than the wall clock, falls back to the raw
    // wall clock and marks the audio as invalid.
    long playback =
        elapsedNanos >= 0 && wallClockMs >= 0 && elapsedNanos / 1_000_000L <= wallClockMs
            ? wallClockMs - elapsedNanos / 1_000_000L : -1L;
    recordTimestamp(ptsUs, playback >= 0 ? playback : wallClockMs, validAudio && playback >= 0);
  }

  /**
   * Clears drift tracking and any pending resync flag, then applies the low-latency partial reset.
   */
  public synchronized void resetAll() {
    lastPositionUs = Long.MIN_VALUE;
    lastAudioTimeUs = 0;
    candidateTimeUs = -1;
    settled = true;
    resyncRequested = false;
    partialReset();
  }

  public synchronized void sync() {
  }

  public synchronized AudioFault snapshot(long nowUs) {
    // Adds the open stall, if any, to the accumulated total.
    long openStallUs =
        stallStartUs > 0 ? accumulatedStallUs + Math.max(0, nowUs - stallStartUs) : accumulatedStallUs;
    clampToZero(earliestEventUs);
    clampToZero(latestEventUs);
    long bufferSpanMs =
        earliestEventUs != Long.MIN_VALUE && latestEventUs != Long.MIN_VALUE
            ? (latestEventUs - earliestEventUs) / 1_000 : 0;
    long referencePtsMs = clampToZero(maxPositionUs) / 1_000;
    long bufferEndAgeMs = clampToZero(lastWallClockUs);
    long avSyncOffsetMs = offsetUs == Long.MIN_VALUE ? 0 : offsetUs / 1_000;
    // Wall time since the highest timestamp, counted only while the markGate maximum has moved
    // past it.
    long decoderStarveMs =
        maxPositionAtUs > 0 && earliestEventUs != Long.MIN_VALUE && maxPositionUs != Long.MIN_VALUE
            && earliestEventUs > maxPositionUs ? Math.max(0, nowUs - maxPositionAtUs) : 0;
    return new AudioFault(
        bufferSpanMs,
        referencePtsMs,
        bufferEndAgeMs,
        avSyncOffsetMs,
        valid,
        decoderStarveMs,
        dropCount,
        holdCount,
        resetCount,
        stallCount,
        openStallUs,
        state);
  }

  /** The audio output started playing: its position reports count from now on. */
  public synchronized void start() {
    outputRunning = true;
  }

  /**
   * The audio output stopped: its last position no longer advances, so the output stamp and the
   * offset built on it are dropped until the next report after a start.
   */
  public synchronized void stop() {
    outputRunning = false;
    lastWallClockUs = Long.MIN_VALUE;
    lastAudioUs = 0;
    offsetUs = Long.MIN_VALUE;
    valid = false;
    sampleCount = 0;
    writeIndex = 0;
  }

  /** A position report of the running audio output, taken at the given elapsed-realtime ms. */
  public synchronized void update(long positionUs, long elapsedRealtimeMs) {
    if (outputRunning) {
      recordOutput(positionUs, elapsedRealtimeMs);
    }
  }
}
