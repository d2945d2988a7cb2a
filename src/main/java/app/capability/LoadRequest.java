/*
 * Immutable bundle for loading items into an image renderer: media source, item list, start index
 * and count, title, fit mode, canvas state, autoplay flag and a generation.
 */
package app.capability;

import app.image.ImageRenderer;
import java.util.ArrayList;

public final class LoadRequest {
    public final CanvasState canvas;
    public final int count;
    public final int fitMode;
    public final int kind;
    public final ArrayList items;
    public final String title;
    public final long generation;
    public final boolean autoPlay;
    public final ImageRenderer renderer;
    public final MediaSource2 media;
    public final int startIndex;

    public LoadRequest(ImageRenderer imageRenderer, int i, MediaSource2 mediaSource2, ArrayList arrayList, int i2, int i3, String str, int i4, CanvasState canvasState, boolean z, long j) {
        this.renderer = imageRenderer;
        this.kind = i;
        this.media = mediaSource2;
        // The list reference is stored as passed, so later changes to it by the caller show up
        // here.
        this.items = arrayList;
        this.startIndex = i2;
        this.count = i3;
        this.title = str;
        this.fitMode = i4;
        this.canvas = canvasState;
        this.autoPlay = z;
        // A negative generation clamps to 0; the indices and fit mode are stored unchecked.
        this.generation = Math.max(0, j);
    }
}
