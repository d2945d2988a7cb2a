package app.task;

/**
 * A loader of media made of child loaders (the children of a composite RuntimeStateHolder): it
 * reports buffered and read positions and is told when a child has prepared.
 */
public interface ViewFactory {
    void onChildPrepared(ViewFactory viewFactory);

    long getBufferedPositionUs();

    boolean isReady();

    boolean isLoading();

    long getMinReadPositionUs();

    long getReadDiscontinuityUs();

    boolean continueLoadingAll(long positionUs);

    void reevaluateBuffer(long positionUs);
}
