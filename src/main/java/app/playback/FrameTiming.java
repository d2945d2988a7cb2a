package app.playback;

/**
 * A state report of a codec pipeline: its state, warnings, when it last produced output, and named
 * counters (names[i] = values[i]).
 */
public class FrameTiming {

    public final String state;

    public final String warnings;

    public final long lastOutputMs;

    public final String[] names;

    public final long[] values;

    public FrameTiming(String state, String warnings, long lastOutputMs, String[] names, long[] values) {
        this.state = state;
        this.warnings = warnings;
        this.lastOutputMs = lastOutputMs;
        this.names = names;
        this.values = values;
    }

    /** "state=... warnings=... lastOutputMs=... name=value ..." on one line. */
    public String describe() {
        StringBuilder sb = new StringBuilder("state=").append(state).append(" warnings=").append(warnings)
                .append(" lastOutputMs=").append(lastOutputMs);
        for (int i = 0; i < names.length && i < values.length; i++) {
            sb.append(' ').append(names[i]).append('=').append(values[i]);
        }
        return sb.toString();
    }
}
