/*
 * Value object for the update UI state, filled from AppUpdater.buildUiState or defaults(). Zero
 * kind or level is replaced and the limit is clamped at zero.
 */
package app.update;

public final class ProjectionSettings {
    public final int kind;
    public final int level;
    public final String tag;
    public final int limit;
    public final boolean enabled;

    public ProjectionSettings(int kind, int level, String tag, int limit, boolean enabled) {
        // Zero counts as unset. For example, new ProjectionSettings(0, 0, null, -5, true) gives
        // kind 3, level 1, an empty tag and limit 0.
        this.kind = kind == 0 ? 3 : kind;
        this.level = level == 0 ? 1 : level;
        this.tag = tag == null ? "" : tag.trim();
        this.limit = Math.max(0, limit);
        this.enabled = enabled;
    }

    /**
     * Used when no AppUpdater exists. Its level is 2.
     */
    public static ProjectionSettings defaults() {
        return new ProjectionSettings(3, 2, "", 0, false);
    }
}
