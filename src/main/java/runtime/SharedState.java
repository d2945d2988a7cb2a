package runtime;

/**
 * Process-wide state that LegacyMediaUtils keeps in its static sharedState slot; nothing is read
 * from it yet.
 */
public final class SharedState {
}
