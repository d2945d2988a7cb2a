package app.cache.net;

/** Observer slot of the SessionController; nothing in the receiver registers one yet. */
public interface SessionObserver {
}
