package app.castplayer;

/** Where a frame consumer draws its output (the USB mirror's output surface). */
public interface SurfaceSink {
}
