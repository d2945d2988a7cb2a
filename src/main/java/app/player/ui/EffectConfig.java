/*
 * An immutable value holding a kind and a fixed set of numeric and text parameters. Each factory
 * fills only the fields its kind uses and leaves the rest zero or an empty label. The constructor
 * replaces a zero kind or zero steps with 1.
 */
package app.player.ui;

import java.util.Collections;
import java.util.List;

/** Immutable parameter set with factory methods for common kinds. */
public final class EffectConfig {
  public static final List EMPTY = Collections.emptyList();
  public final int kind;
  public final int index;
  public final int count;
  public final int steps;
  public final int value;
  public final int flags;
  public final float scale;
  public final float offset;
  public final float angle;
  public final float speed;
  public final String label;

  public EffectConfig(
      int kind,
      int index,
      int count,
      int steps,
      int value,
      int flags,
      float scale,
      float offset,
      float angle,
      float speed,
      String label) {
    // Because of this rule, no instance has kind 0 or steps 0. For example, ofCode passes steps 0,
    // so the stored steps is 1.
    this.kind = kind == 0 ? 1 : kind;
    this.index = index;
    this.count = count;
    this.steps = steps == 0 ? 1 : steps;
    this.value = value;
    this.flags = flags;
    this.scale = scale;
    this.offset = offset;
    this.angle = angle;
    this.speed = speed;
    this.label = label;
  }

  /**
   * Only steps changes, to 2; every other field is copied as is.
   */
  public final EffectConfig copyWithDefaults() {
    return new EffectConfig(
        kind, index, count, 2, value, flags, scale, offset, angle, speed, label);
  }

  public static EffectConfig ofCode(int code) {
    return new EffectConfig(2, 0, 0, 0, code, 0, 0f, 0f, 0f, 0f, "");
  }

  public static EffectConfig ofIndex(int index) {
    return new EffectConfig(12, index, 0, 0, 0, 0, 0f, 0f, 0f, 0f, "");
  }

  public static EffectConfig ofType(int type) {
    return new EffectConfig(type, 0, 0, 0, 0, 0, 0f, 0f, 0f, 0f, "");
  }

  public static EffectConfig ofFlag(boolean on) {
    // The boolean is stored as index 2 for true and 1 for false, never 0.
    return new EffectConfig(20, on ? 2 : 1, 0, 0, 0, 0, 0f, 0f, 0f, 0f, "");
  }

  public static EffectConfig ofScale(float scale, float offset) {
    return new EffectConfig(11, 0, 0, 0, 0, 0, scale, offset, 0f, 0f, "");
  }

  public static EffectConfig ofLabel(String label) {
    return new EffectConfig(24, 0, 0, 0, 0, 0, 0f, 0f, 0f, 0f, label);
  }
}
