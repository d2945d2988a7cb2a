package app.remote;

/** Supplies the server URL of an overlay card that is bound to a live source instead of a fixed value. */
public interface ServerSource {
}
