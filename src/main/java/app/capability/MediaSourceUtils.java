/*
 * Static helpers that decide whether a source is on the local network by media type, tag, URI
 * scheme and host address, resolve a duration, and read adapter status with fallbacks. Quality
 * enhancement eligibility combines a mode and variant check with the local test on both sources.
 */
package app.capability;

import java.net.URI;
import java.util.Locale;

public abstract class MediaSourceUtils {

  /**
   * Returns the larger of the playback duration (negative treated as 0) and source.durationMs; a null
   * source contributes 0. For example, -10 and 500 give 500.
   */
  public static long resolveDuration(long playbackDurationUs, MediaSource2 source) {
    long remoteDurationMs = source == null ? 0L : source.durationMs;
    return Math.max(Math.max(0L, playbackDurationUs), remoteDurationMs);
  }

  public static boolean isLocalNetworkSource(MediaSource2 source) {
    if (source == null || source.type != MediaType.VIDEO) {
      return false;
    }
    String tag = normalize(source.tag);
    // Live-style tags are rejected before the local or lan tags are checked, so a tag like
    // "lan-live" returns false through the contains test.
    if ("live".equals(tag) || "camera".equals(tag) || "screen".equals(tag) || "window".equals(tag)
        || tag.indexOf("live") >= 0) {
      return false;
    }
    if ("local".equals(normalize(source.tag)) || "lan".equals(normalize(source.tag))) {
      return true;
    }
    String uri = source.uri == null ? "" : source.uri.trim();
    String lower = normalize(uri);
    if (uri.startsWith("/") || lower.startsWith("file:") || lower.startsWith("content:")) {
      return true;
    }
    try {
      // URI.create throws IllegalArgumentException on malformed text, and the catch turns that
      // into false. A URI without a host gives null, which isPrivateHost normalizes to empty and
      // rejects.
      return isPrivateHost(URI.create(uri).getHost());
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  public static boolean isPrivateHost(String host) {
    String value = normalize(host);
    if (value.startsWith("[") && value.endsWith("]")) {
      value = value.substring(1, value.length() - 1);
    }
    if (value.length() == 0) {
      return false;
    }
    if ("localhost".equals(value) || value.endsWith(".local") || "::1".equals(value)
        || value.startsWith("fe80:")
        || (value.indexOf(':') >= 0 && (value.startsWith("fc") || value.startsWith("fd")))) {
      return true;
    }
    String[] parts = value.split("\\.");
    if (parts.length != 4) {
      return false;
    }
    try {
      int first = Integer.parseInt(parts[0]);
      int second = Integer.parseInt(parts[1]);
      return first == 10 || first == 127 || (first == 169 && second == 254)
          || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  public static String normalize(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  public static PlaybackTiming resolveStats(PlayerAdapter adapter) {
    if (adapter == null) {
      return PlaybackTiming.EMPTY;
    }
    try {
      PlaybackTiming status = adapter.getMediaStatus();
      // A null adapter, a null status or a thrown RuntimeException all give PlaybackTiming.EMPTY,
      // so callers never get null.
      return status == null ? PlaybackTiming.EMPTY : status;
    } catch (RuntimeException ignored) {
      return PlaybackTiming.EMPTY;
    }
  }

  public static boolean isQualityEnhancementEligible(MediaSource2 source, int variantIndex, boolean currentMode,
      MediaSource2 remote) {
    return currentMode && (variantIndex == 5 || variantIndex == 6 || variantIndex == 3
        || variantIndex == 4 || variantIndex == 9)
        && isLocalNetworkSource(source) && isLocalNetworkSource(remote);
  }
}
