package app.extraction;

/** A place to seek to: a time and the byte position where reading resumes. */
public final class SeekPoint {

    public final long timeUs;

    public final long position;

    public SeekPoint(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SeekPoint)) {
            return false;
        }
        SeekPoint other = (SeekPoint) obj;
        return timeUs == other.timeUs && position == other.position;
    }

    @Override
    public int hashCode() {
        return 31 * (int) timeUs + (int) position;
    }
}
