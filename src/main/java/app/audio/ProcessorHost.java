package app.audio;

/** What an audio processing callback reports to (the owner of the processor chain). */
public interface ProcessorHost {
}
