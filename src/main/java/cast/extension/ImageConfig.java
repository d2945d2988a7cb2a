/*
 * Holds an unmodifiable view of an item list with a label and tag that are always empty;
 * construction throws ClassCastException on the first element of any non-empty list, so only empty
 * lists, such as the one behind EMPTY, produce an instance.
 */
package cast.extension;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ImageConfig {

    public static final ImageConfig EMPTY = new ImageConfig(Collections.emptyList());
    public final List items;
    public final String label;
    public final String tag;

    public ImageConfig(List items) {
        this.items = Collections.unmodifiableList(items);
        Set itemIds = new HashSet();
        Set sourcePaths = new HashSet();
        Iterator iterator = items.iterator();

        // Only an empty list is accepted.
        if (iterator.hasNext()) {

            Object item = iterator.next();
            item.getClass();
            ClassCastException throwable = new ClassCastException();
            throw throwable;
        }

        this.label = "";
        this.tag = "";
    }
}
