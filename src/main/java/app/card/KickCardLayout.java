package app.card;

/**
 * One action card of the cast guide: its icon, title, a line of text, and an optional code or
 * address that is shown as a label instead of the text.
 */
public final class KickCardLayout {
    public final int iconType;
    public final String title;
    public final String message;
    public final String code;

    public KickCardLayout(int iconType, String title, String message, String code) {
        this.iconType = iconType;
        this.title = title == null ? "" : title;
        this.message = message == null ? "" : message;
        this.code = code == null ? "" : code;
    }
}
