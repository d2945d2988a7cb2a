package app.capability;

import app.image.ImageRenderer;
import java.util.ArrayList;

/**
 * Immutable load parameters. The items list is stored by reference, so later changes to it show
 * here.
 */
public final class LoadRequest {
    public final CanvasState canvas;
    public final int endIndex;
    public final int flags;
    public final int index;
    public final ArrayList items;
    public final String label;
    public final long positionMs;
    public final boolean preserve;
    public final ImageRenderer renderer;
    public final MediaSource2 source;
    public final int startIndex;

    public LoadRequest(ImageRenderer imageRenderer, int i, MediaSource2 mediaSource2, ArrayList arrayList, int i2, int i3, String str, int i4, CanvasState canvasState, boolean z, long j) {
        this.renderer = imageRenderer;
        this.index = i;
        this.source = mediaSource2;
        this.items = arrayList;
        this.startIndex = i2;
        this.endIndex = i3;
        this.label = str;
        this.flags = i4;
        this.canvas = canvasState;
        this.preserve = z;
        // A negative start position clamps to 0; the indices and flags are stored unchecked.
        this.positionMs = Math.max(0, j);
    }
}
