package app.sample;

/** Receives the first sample number of a FLAC frame. */
public final class SampleNumberHolder {

    public long sampleNumber;
}
