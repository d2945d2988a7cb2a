package app.cache.net;

/**
 * The phase/event transition table of PlaybackFactTracker. The tracker applies the rules inline
 * (onPlaybackFact); nothing reads members of this holder.
 */
public final class TransitionRules {
}
