package playback.events;

/**
 * Collects the media metadata (title, artwork and the like) that metadata entries contribute;
 * the entries of this project add nothing to it yet.
 */
public interface ViewFactory {
}
