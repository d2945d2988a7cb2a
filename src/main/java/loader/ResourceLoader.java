package loader;

/** Runs on the loading thread once a {@link Loader} is released, after any load still queued. */
public interface ResourceLoader {

    void load();
}
