package app.track;

/** One choice among equivalent sources: its label, its priority key (lower first) and its weight within that priority. */
public final class TrackOption {

    public final String label;

    public final int key;

    public final int weight;

    public TrackOption(String label, int key, int weight) {
        this.label = label;
        this.key = key;
        this.weight = weight;
    }
}
