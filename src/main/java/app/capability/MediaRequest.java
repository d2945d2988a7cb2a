/*
 * Wraps a media source after checking that it has a non-blank URI; the source object is the only
 * state kept. Construction throws rather than producing a request without a URI.
 */
package app.capability;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Validated media request for a URI playback source. */
public final class MediaRequest {
  public final MediaSource2 source;

  public MediaRequest(/** @param spec Normalized media request. */
      MediaSource2 spec) {
    String normalizedProfile = "";
    if (spec != null) {
      String uri = spec != null ? spec.uri : "";
      String normalizedUri = (uri == null ? "" : uri.trim()).toLowerCase(Locale.ROOT);
      String mimeType = spec != null ? spec.mimeType : "";
      String normalizedMime = mimeType == null ? "" : mimeType.trim();
      MediaType type = spec != null ? spec.type : MediaType.UNKNOWN;
      if (normalizedUri.contains(".mpd") || normalizedMime.contains("dash")) {
        normalizedProfile = "dash";
      } else if (normalizedUri.contains(".m3u8") || MediaType.HLS == type) {
        normalizedProfile = "hls";
      } else if (normalizedUri.contains(".mp4") || "video/mp4".equalsIgnoreCase(normalizedMime)) {
        normalizedProfile = "mp4";
      }
    }
    Set<String> normalizedFeatures = Collections.emptySet();
    // Rejects a null spec, a null URI, or a URI that is empty after trim. For example "  " trims
    // to length 0 and throws IllegalArgumentException, while " a.mp4 " passes.
    if (spec == null || spec != null && (spec.uri == null || spec.uri.trim().length() == 0)) {
      throw new IllegalArgumentException("URI playback source requires a media URI.");
    }
    // The spec is stored as given, so its URI keeps any surrounding whitespace that the check
    // above trimmed only for testing.
    this.source = spec;
    // The normalized profile and feature set are computed but not kept.
    normalizedProfile.trim().toLowerCase(Locale.ROOT);
    if (normalizedFeatures != null && !normalizedFeatures.isEmpty()) {
      Collections.unmodifiableSet(new LinkedHashSet<String>(normalizedFeatures));
    } else {
      Collections.emptySet();
    }
    Math.max(0, 0);
    Math.max(0, 0);
  }
}
