/*
 * Menu state for the remote-control speed and quality selector driven by
 * PlaybackControlHolder.resolveAction, plus the chosen speed and quality value, which are kept
 * across menu openings.
 */
package app.player.ui;

public final class PlaybackSpeedState {
    public static final float[] speedSteps = new float[]{0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    public int mode = 1;
    public int subState = 2;
    public int speedIndex = 1;
    public float speed = 1.0f;
    public int qualityIndex;
    public int qualityValue = 3;
    public boolean active;

    public static int nearestSpeedIndex(float target) {
        int index = 0;
        float minDiff = Math.abs(speedSteps[0] - target);
        for (int i = 1; i < speedSteps.length; i++) {
            float diff = Math.abs(speedSteps[i] - target);
            // Strict less-than keeps the lower index on ties; e.g. 1.125 is equally far from 1.0
            // and 1.25 and gives index 1.
            if (diff < minDiff) {
                minDiff = diff;
                index = i;
            }
        }
        return index;
    }

    /**
     * Closes the menu but leaves speed, qualityValue and both indices unchanged.
     */
    public final void reset() {
        mode = 1;
        subState = 2;
        active = false;
    }
}
