/*
 * Compares two File arguments by their last-modified timestamps. The sort order only chooses how
 * the comparison is computed; each branch puts the older file first, because lastModified values
 * are never negative and so the subtraction cannot overflow.
 */
package app.image;

import java.io.File;
import java.util.Comparator;

// Orders files by last-modified time.
public final class FileModifiedComparator implements Comparator {
    public final int sortOrder;

    public FileModifiedComparator(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Both arguments are cast to File, so any other object type throws ClassCastException.
     */
    public final int compare(Object first, Object second) {
        long difference;
        switch(this.sortOrder) {
        case 0:
            File firstFile = (File)first;
            File secondFile = (File)second;
            difference = firstFile.lastModified() - secondFile.lastModified();
            return difference < 0L?-1:(difference == 0L?0:1);
        default:
            File left = (File)first;
            File right = (File)second;
            return Long.compare(left.lastModified(), right.lastModified());
        }
    }
}
