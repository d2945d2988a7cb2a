package source;

/** Something that loads media ahead of playback (a media period or sample stream). */
public interface BufferedLoader {
}
