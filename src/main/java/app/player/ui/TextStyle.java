package app.player.ui;

/** Mutable text layout state that builds {@link DiagnosticText} entries. */
public final class TextStyle {
  public int lineCount;
  public int gravity;
  public boolean bold;
  public boolean italic;
  public boolean underline;
  public int textSize = 1;
  public int maxLines = 1;
  public String title = "";
  public String subtitle = "";
  public final float minWidth;
  public float offsetX;
  public float offsetY;

  public TextStyle(float minWidth) {
    // A negative minimum width is clamped to 0.
    this.minWidth = Math.max(0, minWidth);
  }

  /**
   * Only subtitle, maxLines and gravity are reset; title and the style flags are kept.
   */
  public final void resetText() {
    subtitle = "";
    maxLines = 1;
    gravity = 0;
  }

  public final DiagnosticText buildPoint(float x, float y, int color) {
    return new DiagnosticText(color, x, y, offsetX, offsetY);
  }

  public final DiagnosticText buildStyle() {
    // The same as buildPoint(0, 0, 5).
    return new DiagnosticText(5, 0, 0, offsetX, offsetY);
  }
}
