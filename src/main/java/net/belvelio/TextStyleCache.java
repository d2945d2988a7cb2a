/*
 * Builds text style profiles from a scale name, opacity, stroke flag and density, and memoizes
 * them in a map keyed by all four under the object's monitor.
 */
package net.belvelio;

import java.util.HashMap;

import app.throttle.QualityProfile;

public final class TextStyleCache {
  public final HashMap styles;
  public TextStyleCache(int mode) {
    switch (mode) {
      case 1:
        styles = new HashMap();
        return;
      default:
        styles = new HashMap();
        return;
    }
  }
  /**
   * For example, "large", 50, true, 2.0f gives "large|50|stroke|2.0".
   */
  public static String cacheKey(String scale, int opacity, boolean styleStroke, float density) {
    return scale + "|" + opacity + "|" + (styleStroke ? "stroke" : "plain") + "|" + density;
  }
  public synchronized QualityProfile getTextStyle(
      String scale, int opacity, boolean withStroke, float density) {
    String key = cacheKey(scale, opacity, withStroke, density);
    QualityProfile cached = (QualityProfile) styles.get(key);
    if (cached != null) {
      return cached;
    }
    float factor;
    if ("small".equals(scale)) {
      factor = 0.8f;
    } else if ("large".equals(scale)) {
      factor = 1.3f;
    } else if ("xsmall".equals(scale)) {
      factor = 0.6f;
    } else {
      factor = 1.0f;
    }
    // Worked case: "large", opacity 50 and density 2 give 20 × 1.3 × 0.5 × 2 = 26, and with stroke
    // the width is max(1.5, 2.08) = 2.08; unknown scale names use factor 1.
    float sizeSp = 20.0f * factor;
    if (opacity != 100) {
      sizeSp *= opacity / 100.0f;
    }
    sizeSp *= density;
    float strokeWidth = 0.0f;
    if (withStroke) {
      strokeWidth = Math.max(1.5f, sizeSp * 0.08f);
    }
    QualityProfile style =
        new QualityProfile(scale, opacity, withStroke, sizeSp, strokeWidth);
    styles.put(key, style);
    return style;
  }
}
