package com.pelvilia.receiver.screenruntime.host;

import app.runtime.control.CapabilityRegistry;

import app.collections.FrozenList;

import java.util.Collections;

/**
 * Holds no state. Its static block and installEmpty() exist only for the class initialization they
 * trigger.
 */
public final class ScreenRuntimeHost {
    public static final int STABILITY;

    static {
        STABILITY = 0;
        // Reading the field forces FrozenList to be initialized together with this class.
        int listStability = FrozenList.INITIAL_SIZE;
    }

    public static void installEmpty() {
        // Touches the shared empty registry and builds an empty list; neither result is kept.
        CapabilityRegistry empty = CapabilityRegistry.EMPTY;
        new FrozenList(Collections.emptyList());
    }
}
