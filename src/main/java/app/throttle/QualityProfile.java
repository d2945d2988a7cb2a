/*
 * Immutable set of quality settings with a name, item cap, enabled flag, scale and decay.
 */
package app.throttle;

public final class QualityProfile {
    public final String name;
    public final int maxItems;
    public final boolean enabled;
    public final float scale;
    public final float decay;
    public final float maxScale;
    
    public QualityProfile(String name, int maxItems, boolean enabled, float scale, float decay) {
        this.name = name;
        this.maxItems = maxItems;
        this.enabled = enabled;
        this.scale = scale;
        this.decay = decay;
        // Upper scale bound sits 40% above the base, e.g. scale 1.0 gives 1.4.
        this.maxScale = scale * 1.4f;
    }
}
