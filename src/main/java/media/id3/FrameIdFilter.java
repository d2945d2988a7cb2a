package media.id3;

/** Picks the ID3 frames worth decoding by their id characters (id3 is unused below version 3). */
public interface FrameIdFilter {

    boolean matches(int majorVersion, int id0, int id1, int id2, int id3);
}
