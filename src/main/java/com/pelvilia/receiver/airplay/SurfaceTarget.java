/*
 * Immutable holder pairing an Android Surface with a long handle and an int kind, all fixed at
 * construction.
 */
package com.pelvilia.receiver.airplay;

import android.view.Surface;

public final class SurfaceTarget {
    public final long handle;
    public final Surface surface;
    public final int kind;
    public SurfaceTarget(long handle, Surface surface, int kind) {
        this.handle = handle;
        this.surface = surface;
        this.kind = kind;
    }
}
