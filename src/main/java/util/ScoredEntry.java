package util;

/**
 * An entry with a score; higher scores sort first.
 */
public final class ScoredEntry {
    public final int score;

    public ScoredEntry(int score) {
        this.score = score;
    }
}
