/*
 * Forwards log-buffer operations to a swappable delegate LogSink, which starts as the shared
 * NOOP_SINK stub. The field is volatile, so a delegate set by one thread is seen by readers on
 * others. Before clear, size, queryBatch and lookupName, the CastLog backend is flushed unless the
 * calling thread's name starts with cast-observation-. close, reset and flush do nothing here, and
 * getPosition always returns 0.
 */
package app.cast;

public final class DelegatingLogSink implements FeedbackBuffer, CastChannel {
    public static final StubCastHost NOOP_SINK = new StubCastHost(10);
    public volatile LogSink delegate = NOOP_SINK;

    @Override
    public boolean isSupported(int severity) {
        // The severity argument is ignored; support depends only on whether the delegate is
        // enabled.
        return this.delegate.isEnabled();
    }

    @Override
    public void setListener(SafeLogEvent listener) {
        this.delegate.setListener(listener);
    }

    @Override
    public long getPosition() {
        return 0L;
    }

    @Override
    public void clear() {
        flushUnlessObserver();
        this.delegate.clear();
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void flush() {
    }

    @Override
    public int size() {
        flushUnlessObserver();
        return this.delegate.size();
    }

    @Override
    public BacklogReport queryBatch(int limit, long since, long until, String query) {
        flushUnlessObserver();
        return this.delegate.queryBatch(limit, since, until, query);
    }

    @Override
    public String lookupName(int begin, String entryName) {
        flushUnlessObserver();
        return this.delegate.lookupName(begin, entryName);
    }

    public static void flushUnlessObserver() {
        // Only the thread name prefix decides; for example, a thread named cast-observation-1
        // reads the delegate without any flush.
        if (!Thread.currentThread().getName().startsWith("cast-observation-")) {
            CastLog.ensureInstalled();
            CastLog.backend.flush();
        }
    }
}
