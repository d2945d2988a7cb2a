package app.cast;

import app.capability.TuningProfile;

/** Subtitle overlay style (scroll mode, foreground color, id, text). */
public final class CaptionStyle {
    public String scrollMode; public String foregroundColor; public String id;
    public String text; public Object owner; public Object timing; public Object font;
    /** The endpoint the event belongs to (same as owner for queued live-feedback events). */
    public Object fontStyle;

    /**
     * Here id, text and font stay null, and owner and timing hold Strings instead of the typed
     * objects set below.
     */
    public CaptionStyle() {
        this.scrollMode = "scroll"; this.foregroundColor = "#FFFFFF";
        this.owner = "normal"; this.timing = "";
    }

    public CaptionStyle(ReceiverEndpoint owner, TuningProfile font, String id, String text,
                        String mode, String color, long timeMs, ReceiverStatus timing) {
        this.owner = owner;
        this.fontStyle = owner;
        this.font = font;
        this.id = id;
        // Only text gets a default on null. A null mode or color stays null.
        this.text = text == null ? "" : text;
        this.scrollMode = mode;
        this.foregroundColor = color;
        Math.max(0L, timeMs);
        this.timing = timing;
    }
}
