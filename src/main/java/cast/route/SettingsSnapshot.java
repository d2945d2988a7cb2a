/*
 * Immutable holder for a minimum count, a maximum count, a scale and a label, with no range checks
 * applied.
 */
package cast.route;

public final class SettingsSnapshot {
    public final int minCount;
    public final int maxCount;
    public final float scale;
    public final String label;

    public SettingsSnapshot(int minCount, int maxCount, float scale, String label) {
        super();
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.scale = scale;
        this.label = label;
    }
}
