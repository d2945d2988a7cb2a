package app.subtitle;

/**
 * The cue decoder of ReceiverQueue's decoder mode. Decoding happens in ReceiverQueue.dequeueOutput
 * (Parcel -> Bundle -> CueRecord.FROM_BUNDLE), so this holds no state of its own.
 */
public final class CueParser {
}
