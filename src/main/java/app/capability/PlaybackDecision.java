package app.capability;

import java.util.Locale;

/** Immutable playback-resource policy decision derived from a media request and current mode. */
public final class PlaybackDecision {
  public final boolean useDirectPlay;
  public final boolean useRemoteSource;
  public final boolean requiresBuffering;
  public final boolean allowsPrefetch;
  public final boolean usesCache;
  public final boolean canPreload;
  public final int decisionLevel;

  /**
   * A level of 0 becomes 1; every other value, including negatives, is kept.
   */
  public PlaybackDecision(/** Direct play flag. */ boolean directPlay,
      /** Remote source flag. */ boolean networkSource,
      /** Buffering flag. */ boolean preloadRequired,
      /** Segment prefetch flag. */ boolean segmentPrefetch,
      /** Cache flag. */ boolean shouldUseCache,
      /** Preload flag. */ boolean shouldPreload,
      /** Decision bucket. */ int level) {
    this.useDirectPlay = directPlay;
    this.useRemoteSource = networkSource;
    this.requiresBuffering = preloadRequired;
    this.allowsPrefetch = segmentPrefetch;
    this.usesCache = shouldUseCache;
    this.canPreload = shouldPreload;
    this.decisionLevel = level == 0 ? 1 : level;
  }

  /** Creates a decision for a source, treating a positive duration as known. */
  public static PlaybackDecision decide(/** Duration. */ long durationMs,
      /** Media source. */ MediaSource2 source) {
    long sourceReference = durationMs;
    // remoteEndpoint and cacheable are always false here, and only a positive duration marks it
    // known.
    return decideForSource(source, sourceReference, false, sourceReference > 0, false);
  }

  /** Creates a decision from the media type, live tag, duration and the given flags. */
  public static PlaybackDecision decideForSource(/** Media source. */ MediaSource2 source,
      /** Duration. */ long durationUs,
      /** Remote endpoint flag. */ boolean remoteEndpoint,
      /** Known duration flag. */ boolean durationKnown,
      /** Cacheable flag. */ boolean cacheable) {
    // Check order decides the outcome: null, then WEB_PAGE, then the external-mirror tag, then
    // IMAGE, all before any duration logic.
    if (source == null) {
      return new PlaybackDecision(false, false, false, false, false, false, 1);
    }
    if (source.type == MediaType.WEB_PAGE) {
      return new PlaybackDecision(false, false, false, false, false, false, 1);
    }
    if (source != null && (source.type == MediaType.VIDEO || source.type == MediaType.AUDIO)
        && "external-mirror".equals(source.tag)) {
      return new PlaybackDecision(false, true, false, false, false, false, 3);
    }
    if (source.type == MediaType.IMAGE) {
      return new PlaybackDecision(true, false, false, false, false, false, 1);
    }
    // Negative durations count as 0, and the source's durationMs can raise the result. For example,
    // durationUs -1 with durationMs 0 gives 0.
    long resolvedDurationUs = Math.max(Math.max(0L, durationUs), source.durationMs);
    if (source.type == MediaType.AUDIO) {
      // Audio always buffers and never caches; prefetch and preload move together.
      boolean prefetch = resolvedDurationUs > 0 || durationKnown;
      return new PlaybackDecision(false, false, true, prefetch, false, prefetch, 2);
    }
    boolean progressiveFlvOrDash = isProgressiveFlvOrDash(source);
    if ((source.type == MediaType.RTSP || source.type == MediaType.HLS || progressiveFlvOrDash)) {
      // Live tags are checked before cacheable, so a cacheable live HLS source still yields a
      // remote decision.
      if (isLiveSource(source) || progressiveFlvOrDash && remoteEndpoint) {
        return new PlaybackDecision(false, true, false, false, false, false, 3);
      }
      // Cacheable only applies to RTSP and HLS, never to FLV or DASH.
      if (cacheable && !progressiveFlvOrDash) {
        return new PlaybackDecision(false, false, true, true, true, false, 2);
      }
      if (remoteEndpoint) {
        return new PlaybackDecision(false, true, false, false, false, false, 3);
      }
      // A stream with no positive duration and no known-duration flag gets an all-false level-1
      // decision.
      if (resolvedDurationUs <= 0 && !durationKnown) {
        return new PlaybackDecision(false, false, false, false, false, false, 1);
      }
    }
    // Only VIDEO, HLS and UNKNOWN buffer by default. Any other type reaching here buffers only as
    // RTSP with a positive duration. usesCache mirrors buffering and canPreload mirrors prefetch.
    boolean bufferRequired = source.type == MediaType.VIDEO || source.type == MediaType.HLS || source.type == MediaType.UNKNOWN;
    if (source.type == MediaType.RTSP && resolvedDurationUs > 0) {
      bufferRequired = true;
    }
    // VIDEO prefetches even when its duration is 0.
    boolean prefetch = bufferRequired && (source.type == MediaType.VIDEO || resolvedDurationUs > 0 || durationKnown);
    return new PlaybackDecision(false, false, bufferRequired, prefetch, bufferRequired, prefetch, 2);
  }

  /** @return true when the source carries a live capture or live stream tag. */
  public static boolean isLiveSource(MediaSource2 source) {
    if (source == null) {
      return false;
    }
    String tag = source.tag;
    return "camera".equalsIgnoreCase(tag)
        || "screen".equalsIgnoreCase(tag)
        || "window".equalsIgnoreCase(tag)
        || "live".equalsIgnoreCase(tag)
        || "rtsp-live".equalsIgnoreCase(tag)
        || "hls-live".equalsIgnoreCase(tag);
  }

  /** @return true when the source's URI is a streaming protocol or names a live path ("live" as a word in it). */
  public static boolean isLiveStream(MediaSource2 source) {
    if (source == null || source.uri == null) {
      return false;
    }
    String uri = source.uri.toLowerCase(java.util.Locale.ROOT);
    return uri.startsWith("rtsp://") || uri.startsWith("rtmp://") || uri.startsWith("srt://")
        || uri.startsWith("udp://") || uri.matches(".*(?<![a-z])live(?![a-z]).*");
  }

  /** Detects HTTP(S) FLV or DASH sources by MIME type or path extension. */
  public static boolean isProgressiveFlvOrDash(MediaSource2 source) {
    String uri = source.uri == null ? "" : source.uri.trim().toLowerCase(Locale.ROOT);
    if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
      return false;
    }
    // MIME parameters after ';' are dropped before comparison.
    String mime = source.mimeType == null ? "" : source.mimeType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    String path = uri.split("[?#]", 2)[0];
    return "video/x-flv".equals(mime) || "video/flv".equals(mime)
        || "application/dash+xml".equals(mime)
        || (mime.length() == 0 || "*".equals(mime) || "application/octet-stream".equals(mime))
        && (path.endsWith(".flv") || path.endsWith(".mpd"));
  }

  public final int getDecisionLevel() {
    return decisionLevel;
  }

  public final boolean isRequiresBuffering() {
    return requiresBuffering;
  }

  public final boolean isAllowsPrefetch() {
    return allowsPrefetch;
  }
}
