/*
 * Shared static scratch objects, a SparseArray cache plus a reusable Rect, RectF and Path, with no
 * synchronization around them.
 */
package app.update;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

public abstract class DrawCache {
    public static final SparseArray viewCache = new SparseArray();
    public static final Rect tempRect = new Rect();
    public static final RectF tempRectF = new RectF();
    public static final Path tempPath = new Path();
}
