package app.extraction;

/** The seek points around a time: first at or before it, second after it (the same point when there is one). */
public final class SeekPoints {

    public final SeekPoint first;

    public final SeekPoint second;

    public SeekPoints(SeekPoint first, SeekPoint second) {
        this.first = first;
        this.second = second;
    }
}
