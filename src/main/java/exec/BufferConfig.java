/*
 * Holds buffering settings taken positionally in one constructor, which stores some arguments as
 * given and raises others to a floor with Math.max before assigning the final fields.
 */
package exec;

import app.playback.SampleSource;

/** Immutable buffering configuration; most durations and limits are clamped to a minimum. */

public final class BufferConfig {

  public final int type;
  public final SampleSource allocator;
  public final int segmentSize;
  public final long minBufferUs;
  public final long maxBufferUs;
  public final long bufferForPlaybackMs;
  public final long bufferForPlaybackAfterRebufferMs;
  public final long backBufferMs;
  public final long stallMs;
  public final long retainBytes;
  public final long cutoffMs;
  public final long chunkDurationMs;
  public final int priority;
  public final long maxBytes;
  public final long maxAllocatedBytes;

  /**
   * Arguments map to fields by position, not by parameter name: the fourth argument becomes
   * minBufferUs, the sixth bufferForPlaybackMs, the thirteenth priority, and so on.
   */
  public BufferConfig(
      int mimeType,
      SampleSource tracks,
      int playlistId,
      long bufferHintMs,
      long reserveMs,
      long anchorRequestId,
      long windowStartTimeMs,
      long backBufferBytesMaybe,
      long windowBytesMaybe,
      long secondaryLimit,
      long closeRequested,
      long avHiccup,
      int titleAuthorizationToken,
      long reservedMs,
      long videoRawStride,
      long mediaType) {
    this.type = mimeType;
    this.allocator = tracks;
    this.segmentSize = playlistId;
    this.minBufferUs = bufferHintMs;
    this.maxBufferUs = reserveMs;
    // Floored at 250, so an argument of 100 stores 250 while 400 is kept as is.
    this.bufferForPlaybackMs = Math.max(250L, anchorRequestId);
    this.bufferForPlaybackAfterRebufferMs = Math.max(0L, windowStartTimeMs);
    this.backBufferMs = Math.max(0L, backBufferBytesMaybe);
    Math.max(0L, windowBytesMaybe);
    Math.max(0L, secondaryLimit);
    this.cutoffMs = Math.max(0L, closeRequested);
    this.stallMs = Math.max(0L, avHiccup);
    this.priority = titleAuthorizationToken;
    this.maxBytes = reservedMs;
    // Fixed at 2097152 whatever the constructor receives.
    this.maxAllocatedBytes = 2097152L;
    this.retainBytes = Math.max(0L, videoRawStride);
    // Floored at 1 rather than 0, so a zero or negative argument stores 1.
    this.chunkDurationMs = Math.max(1L, mediaType);
  }
}
