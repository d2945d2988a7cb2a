package pointer;

import android.graphics.PointF;

import app.playback.DummyPlayerComponents;

/**
 * Maps a pointer's normalised position on a shared frame (identified by id and its time window)
 * to view coordinates of a width x height overlay.
 */
public interface PointMapper {
    /** The default: scales the normalised point by the overlay size (DummyPlayerComponents kind 16). */
    PointMapper FACTORY = new DummyPlayerComponents(16);

    /** The view point for (x, y) in 0..1, or null when the frame cannot be mapped. */
    PointF mapPoint(String id, long startTime, long endTime, float x, float y, int width, int height);

    /** Whether the frame maps inside a width x height overlay at all. */
    boolean isInside(String id, long startTime, long endTime, int width, int height);
}
