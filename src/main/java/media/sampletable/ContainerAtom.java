/*
 * A node of a parsed MP4 box tree, holding a duration and keeping child leaf boxes and child
 * container boxes in two separate lists. Each lookup scans one list in insertion order and returns
 * the first child of the requested type, or null when none matches.
 */
package media.sampletable;

import java.util.ArrayList;
import java.util.Arrays;

import media.box.Mp4Box;

// MP4 container atom (recursive)
public final class ContainerAtom extends Mp4Box {
    public final long duration;
    public final ArrayList leaves;
    public final ArrayList containers;

    public ContainerAtom(int type, long duration) {
        super(type);
        this.duration = duration;
        this.leaves = new ArrayList();
        this.containers = new ArrayList();
    }

    public final String toString() {
        // Prints both child lists; nested containers print their own children the same way through
        // this method.
        return Mp4Box.typeToString(this.type) + " leaves: " + Arrays.toString(this.leaves.toArray()) + " containers: " + Arrays.toString(this.containers.toArray());
    }

    public final ContainerAtom findContainer(int type) {
        int count = this.containers.size();

        for(int index = 0; index < count; ++index) {
            ContainerAtom container = (ContainerAtom)this.containers.get(index);
            if(container.type == type) {
                return container;
            }
        }

        return null;
    }

    public final LeafAtom findLeaf(int type) {
        int count = this.leaves.size();

        for(int index = 0; index < count; ++index) {
            LeafAtom leaf = (LeafAtom)this.leaves.get(index);
            if(leaf.type == type) {
                return leaf;
            }
        }

        return null;
    }
}
