package app.throttle;

public final class Clock2 {

    public static final Clock2 instance = new Clock2();

    public long uptimeMillis() {
        // Built on nanoTime, so changes to the wall clock do not affect it.
        return System.nanoTime() / 1_000_000L;
    }
}
