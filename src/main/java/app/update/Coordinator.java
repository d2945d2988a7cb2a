package app.update;

public final class Coordinator {
}
