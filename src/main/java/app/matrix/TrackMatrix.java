package app.matrix;

/** Rows of two slots, kept interleaved (row r is slots 2r and 2r+1), and the row that is selected. */
public final class TrackMatrix {

    public final Object[] slots;

    public final int size;

    public int selectedIndex = -1;

    public TrackMatrix(Object[] slots) {
        this.slots = slots;
        this.size = slots.length / 2;
    }

    public void select(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("row " + index + " of " + size);
        }
        selectedIndex = index;
    }
}
