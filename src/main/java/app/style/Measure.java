/*
 * Immutable holder for a float value with integer unit and precision codes, all fixed at
 * construction.
 */
package app.style;

public final class Measure {
    public final float value;
    public final int unit;
    public final int precision;

    public Measure(
            float value,
            int unit,
            int precision) {
        this.value = value;
        this.unit = unit;
        this.precision = precision;
    }
}
