package app.update;

/**
 * The last step of the updater's shutdown: confirms that the first release group ran to the end
 * (running it here if nobody did), and throws when it did not release cleanly.
 */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final ResourceReleaser releaser;

    public ServiceTask(ResourceReleaser releaser, int kind) {
        this.kind = kind;
        this.releaser = releaser;
    }

    @Override
    public final void run() {
        ResourceReleaser.releaseStrict(releaser);
    }
}
