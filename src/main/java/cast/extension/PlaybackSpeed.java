package cast.extension;

import java.util.Locale;

/** Valid requested playback speed. */
final class PlaybackSpeed {
    PlaybackSpeed(float speed, boolean specified) {
        this.specified = specified;
        this.speed = speed;
    }

    final boolean specified;
    final float speed;

    /** Returns an unspecified normal speed for null or blank input, but rejects explicitly invalid values. */
    static PlaybackSpeed parse(String value) {
        // Null or blank means normal speed, marked as not specified.
        if (value == null || value.trim().isEmpty()) return new PlaybackSpeed(1.0f, false);
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // A trailing "x" is allowed: "1.5x" gives 1.5 and " 2 X " gives 2.0.
        if (normalized.endsWith("x")) normalized = normalized.substring(0, normalized.length() - 1).trim();
        // Non-numeric text throws NumberFormatException, a subclass of IllegalArgumentException.
        float parsed = Float.parseFloat(normalized);
        // "NaN", "Infinity", zero and negative values are rejected; there is no upper limit.
        if (Float.isNaN(parsed) || Float.isInfinite(parsed) || parsed <= 0f) {
            throw new IllegalArgumentException("Playback speed must be finite and positive.");
        }
        return new PlaybackSpeed(parsed, true);
    }
}
