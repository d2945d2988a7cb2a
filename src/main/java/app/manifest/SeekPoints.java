package app.manifest;

/** A byte range of a resource named relative to a base URL: start and length (-1 for the rest). */
public final class SeekPoints {

    public final String referenceUri;

    public final long start;

    public final long length;

    public SeekPoints(String referenceUri, long start, long length) {
        this.referenceUri = referenceUri;
        this.start = start;
        this.length = length;
    }
}
