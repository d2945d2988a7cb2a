package app.update;

public final class ConsentSession {
}
