package app.playback;

/** A source an overlay card can be bound to; it has no members of its own. */
public interface ContentSource {
}
