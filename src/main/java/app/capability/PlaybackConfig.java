/*
 * Holds one immutable playback configuration. The full constructor clamps negative counts and
 * durations to 0, turns a channel count of 0 into 1, and replaces null objects with their DEFAULT
 * instances or an empty message, so no reference field is null. The three-argument form fills
 * everything else with zeros, false and an empty message.
 */
package app.capability;

/** Immutable playback configuration. */
public final class PlaybackConfig {
  /**
   * DEFAULT is built through the short constructor, so it carries VideoFormat.DEFAULT, a disabled
   * quality state and SessionConfig2.DEFAULT.
   */
  public static final PlaybackConfig DEFAULT = new PlaybackConfig(VideoFormat.DEFAULT, QualityEnhancementState.DISABLED,
      SessionConfig2.DEFAULT);

  public final int playerRoute;
  public final int playbackState;
  public final VideoFormat videoSize;
  public final long surfaceGeneration;
  public final boolean surfaceValid;
  public final int surfaceWidth;
  public final int surfaceHeight;
  public final long surfaceBindCount;
  public final long rebufferCount;
  public final long bufferedPositionMs;
  public final boolean surfaceOwned;
  public final String statusMessage;
  public final QualityEnhancementState qualityState;
  public final SessionConfig2 tracks;
  public final CapabilityConfig adapterHealth;

  public PlaybackConfig(/** Video display format. */ VideoFormat countOrFormat,
      /** Quality enhancement state. */ QualityEnhancementState qualityState,
      /** Playback timing configuration. */ SessionConfig2 timingOrDuration) {
    // Passes index 0 and channel count 1, so playbackState is 1 here, with
    // CapabilityConfig.DEFAULT for the limits.
    this(0, 1, countOrFormat, 0L, false, 0, 0, 0L, 0L, 0L, false, "", qualityState, timingOrDuration, CapabilityConfig.DEFAULT);
  }

  public PlaybackConfig(/** Configured track index. */ int index,
      /** Configured channel count. */ int channelCount,
      /** Video display format. */ VideoFormat format,
      /** Optional duration. */ long durationUs,
      /** Forced flag. */ boolean forced,
      /** Minimum buffer count. */ int minBufferCount,
      /** Maximum buffer count. */ int maxBufferCount,
      /** Minimum buffer duration. */ long minDurationUs,
      /** Maximum buffer duration. */ long maxDurationUs,
      /** Target buffer duration. */ long targetDurationUs,
      /** Cue flag. */ boolean hasCues,
      /** Label. */ String label,
      /** Quality enhancement state. */ QualityEnhancementState qualityState,
      /** Playback timing configuration. */ SessionConfig2 timing,
      /** Capability limits. */ CapabilityConfig mode) {
    this.playerRoute = index;
    // Only 0 is replaced: 0 gives 1, while a negative count such as -2 is kept as -2.
    this.playbackState = channelCount == 0 ? 1 : channelCount;
    this.videoSize = format == null ? VideoFormat.DEFAULT : format;
    // Parameters map to fields by position, not by name. durationUs becomes surfaceGeneration, the
    // buffer counts become surfaceWidth and surfaceHeight, and the three buffer durations become
    // surfaceBindCount, rebufferCount and bufferedPositionMs; each is clamped, so -5 becomes 0.
    this.surfaceGeneration = Math.max(0L, durationUs);
    this.surfaceValid = forced;
    this.surfaceWidth = Math.max(0, minBufferCount);
    this.surfaceHeight = Math.max(0, maxBufferCount);
    this.surfaceBindCount = Math.max(0L, minDurationUs);
    this.rebufferCount = Math.max(0L, maxDurationUs);
    this.bufferedPositionMs = Math.max(0L, targetDurationUs);
    this.surfaceOwned = hasCues;
    this.statusMessage = label == null ? "" : label;
    this.qualityState = qualityState == null ? QualityEnhancementState.DISABLED : qualityState;
    this.tracks = timing == null ? SessionConfig2.DEFAULT : timing;
    this.adapterHealth = mode == null ? CapabilityConfig.DEFAULT : mode;
  }
}
