package app.playback;

/** Told about failures of an audio output; the holder built with one keeps it for that. */
public interface AudioFault {
}
