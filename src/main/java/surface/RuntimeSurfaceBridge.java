package surface;

/**
 * The native surface engine. RuntimeSurfaceEngine calls it through its JNI implementation, so the
 * type only marks what the engine holds.
 */
public interface RuntimeSurfaceBridge {
}
