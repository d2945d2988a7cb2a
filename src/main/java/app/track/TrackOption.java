package app.track;

/** One choice among equivalent sources: its URL, its label, its priority key (lower first) and its weight within that priority. */
public final class TrackOption {

    public final String url;

    public final String label;

    public final int key;

    public final int weight;

    public TrackOption(String url, String label, int key, int weight) {
        this.url = url;
        this.label = label;
        this.key = key;
        this.weight = weight;
    }
}
