package media.box;

/** An MP4 box (atom): its four-character type as an int. */
public class Mp4Box {

    public final int type;

    public Mp4Box(int type) {
        this.type = type;
    }

    /** The four characters of a box type, such as "moov". */
    public static String typeToString(int type) {
        return "" + (char) ((type >> 24) & 0xFF) + (char) ((type >> 16) & 0xFF) + (char) ((type >> 8) & 0xFF) + (char) (type & 0xFF);
    }

    @Override
    public String toString() {
        return typeToString(type);
    }
}
