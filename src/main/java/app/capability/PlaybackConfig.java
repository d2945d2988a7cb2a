package app.capability;

/** Immutable playback configuration. */
public final class PlaybackConfig {
  public static final PlaybackConfig DEFAULT = new PlaybackConfig(VideoFormat.DEFAULT, QualityEnhancementState.DISABLED,
      SessionConfig2.DEFAULT);

  public final int index;
  public final int channelCount;
  public final VideoFormat format;
  public final long durationUs;
  public final boolean forced;
  public final int minBufferCount;
  public final int maxBufferCount;
  public final long minDurationUs;
  public final long maxDurationUs;
  public final long targetDurationUs;
  public final boolean hasCues;
  public final String label;
  public final QualityEnhancementState qualityState;
  public final SessionConfig2 timing;
  public final CapabilityConfig mode;

  /**
   * Defaults everything else: index 0, channel count 1, zero durations and counts, empty label and
   * CapabilityConfig.DEFAULT.
   */
  public PlaybackConfig(/** Video display format. */ VideoFormat countOrFormat,
      /** Quality enhancement state. */ QualityEnhancementState qualityState,
      /** Playback timing configuration. */ SessionConfig2 timingOrDuration) {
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
    // The index is stored unchecked, so negatives are kept.
    this.index = index;
    // 0 becomes 1, while negative channel counts are kept.
    this.channelCount = channelCount == 0 ? 1 : channelCount;
    this.format = format == null ? VideoFormat.DEFAULT : format;
    this.durationUs = Math.max(0L, durationUs);
    this.forced = forced;
    // Each bound is clamped at 0 independently; min and max are never compared with each other.
    this.minBufferCount = Math.max(0, minBufferCount);
    this.maxBufferCount = Math.max(0, maxBufferCount);
    this.minDurationUs = Math.max(0L, minDurationUs);
    this.maxDurationUs = Math.max(0L, maxDurationUs);
    this.targetDurationUs = Math.max(0L, targetDurationUs);
    this.hasCues = hasCues;
    this.label = label == null ? "" : label;
    // Null references fall back to shared defaults, so these fields are never null.
    this.qualityState = qualityState == null ? QualityEnhancementState.DISABLED : qualityState;
    this.timing = timing == null ? SessionConfig2.DEFAULT : timing;
    this.mode = mode == null ? CapabilityConfig.DEFAULT : mode;
  }
}
