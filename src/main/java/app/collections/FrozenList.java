package app.collections;

import app.runtime.control.CapabilityRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FrozenList {
    public static final int INITIAL_SIZE = 0;

    static {
        // Reading the field makes sure the registry class is initialized first.
        final CapabilityRegistry registry = CapabilityRegistry.EMPTY;
        new FrozenList(Collections.emptyList());
    }

    public FrozenList(List list) {
        Collections.unmodifiableList(new ArrayList<>(list));
    }
}
