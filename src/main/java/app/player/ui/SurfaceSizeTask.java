package app.player.ui;

/** Runs on the GL thread: tells the enhanced renderer the decoded video size. */
public final class SurfaceSizeTask implements Runnable {
    public final SuperResolutionView owner;
    public final int width;
    public final int height;

    public SurfaceSizeTask(SuperResolutionView owner, int width, int height) {
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        owner.renderFlow.setVideoSize(width, height);
    }
}
