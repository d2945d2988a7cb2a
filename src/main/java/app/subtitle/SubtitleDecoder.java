package app.subtitle;

/** Turns one encoded subtitle sample into decoded subtitles. */
public abstract class SubtitleDecoder {
    /** reset is set when the decoder was flushed before this sample. */
    public abstract ReceiverSurface decode(byte[] data, int length, boolean reset);
}
