/*
 * Compares by kind: kind 0 orders LocalInterface objects by their CompositeKey.keyOf string, and
 * any other kind orders DeviceEndpoint objects by label.
 */
package cast.extension;

import java.util.Comparator;

public final class KeyComparator implements Comparator {
    public final int kind;

    public KeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
        case 0:
            LocalInterface l0 = (LocalInterface) left;
            LocalInterface r0 = (LocalInterface) right;
            return CompositeKey.keyOf(l0).compareTo(CompositeKey.keyOf(r0));

        default:
            DeviceEndpoint l1 = (DeviceEndpoint) left;
            DeviceEndpoint r1 = (DeviceEndpoint) right;
            return l1.label().compareTo(r1.label());
        }
    }
}
