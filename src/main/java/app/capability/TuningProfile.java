/*
 * Holds one set of tuning values as public final fields, normalized once in the constructor. Null
 * strings become empty. Durations, timeouts, sizes, bitrates, counters, retries, priority and
 * depth are clamped to at least 0, and track indices, watermarks and limit to at least -1. The
 * forty-seven constructor arguments do not line up one to one with the fields, so callers must
 * follow the parameter order exactly.
 */
package app.capability;

/** Normalized tuning values. */
public final class TuningProfile {
  /**
   * NORMAL passes 0 for every number except -1 for the four track indices, both watermarks and
   * limit, which are the lowest values those fields allow. Its name is "normal" and its label is
   * empty.
   */
  public static final TuningProfile NORMAL = new TuningProfile("normal", "", false,
      0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, 0L,
      "", "", "", 0L, -1, -1, -1, -1, 0L, 0L,
      "", "", 0L, 0L, 0L, 0L, 0L, 0, -1, -1,
      0L, 0L, 0L, 0L, 0L, 0L, 0, 0L, -1);

  public final String name;
  public final String label;
  public final boolean enabled;
  public final long minBufferUs;
  public final long maxBufferUs;
  public final long bufferForPlaybackUs;
  public final long bufferForRebufferUs;
  public final long targetBufferUs;
  public final long backBufferUs;
  public final long startupBufferUs;
  public final long seekToleranceUs;
  public final long liveOffsetUs;
  public final long pollIntervalUs;
  public final int retryCount;
  public final long connectTimeoutUs;
  public final long readTimeoutUs;
  public final long writeTimeoutUs;
  public final String scheme;
  public final String host;
  public final String path;
  public final long cacheSizeBytes;
  public final int videoTrack;
  public final int audioTrack;
  public final int textTrack;
  public final int subtitleTrack;
  public final long startPositionMs;
  public final long endPositionMs;
  public final String userAgent;
  public final String token;
  public final long initialBitrate;
  public final long maxBitrate;
  public final long minBitrate;
  public final long targetBitrate;
  public final long switchThreshold;
  public final int priority;
  public final int lowWatermark;
  public final int highWatermark;
  public final long loadCount;
  public final long hitCount;
  public final long missCount;
  public final long evictCount;
  public final long skipCount;
  public final long errorCount;
  public final int depth;
  public final long sizeBytes;
  public final int limit;

  public TuningProfile(
      String name,
      String label,
      boolean enabled,
      long minBufferUs,
      long unusedFirstUs,
      long unusedSecondUs,
      long maxBufferUs,
      long bufferForPlaybackUs,
      long bufferForRebufferUs,
      long targetBufferUs,
      long backBufferUs,
      long seekToleranceUs,
      long liveOffsetUs,
      long pollIntervalUs,
      int retryCount,
      long connectTimeoutUs,
      long readTimeoutUs,
      long writeTimeoutUs,
      String scheme,
      String host,
      String path,
      long cacheSizeBytes,
      int videoTrack,
      int audioTrack,
      int textTrack,
      int subtitleTrack,
      long startPositionMs,
      long endPositionMs,
      String userAgent,
      String token,
      long initialBitrate,
      long maxBitrate,
      long minBitrate,
      long targetBitrate,
      long switchThreshold,
      int priority,
      int lowWatermark,
      int highWatermark,
      long loadCount,
      long hitCount,
      long missCount,
      long evictCount,
      long skipCount,
      long errorCount,
      int depth,
      long sizeBytes,
      int limit) {
    // Null strings here and for scheme, host, path, userAgent and token become empty, so string
    // fields are never null.
    this.name = name == null ? "" : name;
    this.label = label == null ? "" : label;
    this.enabled = enabled;
    this.minBufferUs = nonNegative(minBufferUs);
    // Accepted but not stored.
    nonNegative(unusedFirstUs);
    nonNegative(unusedSecondUs);
    // maxBufferUs takes the seventh argument, after the two dropped durations.
    this.maxBufferUs = nonNegative(maxBufferUs);
    this.bufferForPlaybackUs = nonNegative(bufferForPlaybackUs);
    this.bufferForRebufferUs = nonNegative(bufferForRebufferUs);
    this.targetBufferUs = nonNegative(targetBufferUs);
    this.backBufferUs = nonNegative(backBufferUs);
    // No argument feeds this field, so every profile has startupBufferUs 0.
    this.startupBufferUs = nonNegative(0L);
    this.seekToleranceUs = nonNegative(seekToleranceUs);
    this.liveOffsetUs = nonNegative(liveOffsetUs);
    this.pollIntervalUs = nonNegative(pollIntervalUs);
    // Counts such as retryCount, priority and depth clamp to 0, e.g. -3 becomes 0 and 4 stays 4.
    this.retryCount = Math.max(0, retryCount);
    this.connectTimeoutUs = nonNegative(connectTimeoutUs);
    this.readTimeoutUs = nonNegative(readTimeoutUs);
    this.writeTimeoutUs = nonNegative(writeTimeoutUs);
    this.scheme = scheme == null ? "" : scheme;
    this.host = host == null ? "" : host;
    this.path = path == null ? "" : path;
    this.cacheSizeBytes = nonNegative(cacheSizeBytes);
    // Track indices keep -1 as their floor rather than 0: -5 becomes -1, while -1 and 2 stay as
    // given.
    this.videoTrack = Math.max(-1, videoTrack);
    this.audioTrack = Math.max(-1, audioTrack);
    this.textTrack = Math.max(-1, textTrack);
    this.subtitleTrack = Math.max(-1, subtitleTrack);
    this.startPositionMs = nonNegative(startPositionMs);
    this.endPositionMs = nonNegative(endPositionMs);
    this.userAgent = userAgent == null ? "" : userAgent;
    this.token = token == null ? "" : token;
    this.initialBitrate = nonNegative(initialBitrate);
    this.maxBitrate = nonNegative(maxBitrate);
    this.minBitrate = nonNegative(minBitrate);
    this.targetBitrate = nonNegative(targetBitrate);
    this.switchThreshold = nonNegative(switchThreshold);
    this.priority = Math.max(0, priority);
    // Watermarks share the -1 floor of the track indices, so they can stay at -1 while the
    // counters below cannot go under 0.
    this.lowWatermark = Math.max(-1, lowWatermark);
    this.highWatermark = Math.max(-1, highWatermark);
    this.loadCount = nonNegative(loadCount);
    this.hitCount = nonNegative(hitCount);
    this.missCount = nonNegative(missCount);
    this.evictCount = nonNegative(evictCount);
    this.skipCount = nonNegative(skipCount);
    this.errorCount = nonNegative(errorCount);
    this.depth = Math.max(0, depth);
    this.sizeBytes = nonNegative(sizeBytes);
    // limit also floors at -1, unlike depth and sizeBytes just above, which floor at 0.
    this.limit = Math.max(-1, limit);
  }

  /**
   * Clamps values below zero to 0 and leaves 0 and positive values unchanged. Even Long.MIN_VALUE
   * becomes 0, since Math.max only compares and does no arithmetic.
   */
  private static long nonNegative(long value) {
    return Math.max(0L, value);
  }
}
