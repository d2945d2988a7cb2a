package media.sampletable;

import app.castplayer.ByteHolder;

import media.box.Mp4Box;

// MP4 leaf atom (no children, just data)
public final class LeafAtom extends Mp4Box {
    public final ByteHolder data;

    /**
     * The payload stays in data; a leaf never has child atoms.
     */
    public LeafAtom(int type, ByteHolder data) {
        super(type);
        this.data = data;
    }
}
