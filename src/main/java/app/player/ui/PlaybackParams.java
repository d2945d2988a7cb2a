package app.player.ui;

/**
 * Immutable playback command with factory methods. PlayerView.handlePlayerEvent acts on the type:
 * 1 nothing, 2 play/pause, 3 seek to duration (a position), 4 speed, 5 pitch (player switch),
 * 6 open the speed menu, 7 close it, 8 hide the controls, 9 refresh the controls.
 */
public final class PlaybackParams {
  /**
   * Type 1 at normal speed, with no pitch or duration.
   */
  public static final PlaybackParams DEFAULT =
      new PlaybackParams(1f, 1, 0, 0L);
  public final int type;
  public final long duration;
  public final float speed;
  public final int pitch;

  public PlaybackParams(float speed, int type, int pitch, long duration) {
    this.type = type;
    this.duration = duration;
    this.speed = speed;
    this.pitch = pitch;
  }

  public static PlaybackParams stop() {
    return new PlaybackParams(1f, 9, 0, 0L);
  }

  /**
   * duration carries the seek offset. The other factories pass 0, and every factory uses speed 1.
   */
  public static PlaybackParams seekBy(long duration) {
    return new PlaybackParams(1f, 3, 0, duration);
  }

  public static PlaybackParams fastForward() {
    return new PlaybackParams(1f, 8, 0, 0L);
  }

  public static PlaybackParams rewind() {
    return new PlaybackParams(1f, 6, 0, 0L);
  }

  public static PlaybackParams pause() {
    return new PlaybackParams(1f, 2, 0, 0L);
  }
}
