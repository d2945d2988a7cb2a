package fenribex;

/**
 * What the runtime binds to a receiver for image gesture sync: an engine, or NONE when sync is
 * off.
 */
public interface SyncSink {
    SyncSink NONE = new SyncSink() {
    };
}
