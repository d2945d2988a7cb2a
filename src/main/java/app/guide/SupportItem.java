package app.guide;

/** One kind of content a cast source supports, as the cast guide lists it: its icon, label and highlight. */
public final class SupportItem {
    public final int icon;
    public final String label;
    public final boolean highlighted;

    public SupportItem(int icon, String label, boolean highlighted) {
        this.icon = icon;
        this.label = label;
        this.highlighted = highlighted;
    }
}
