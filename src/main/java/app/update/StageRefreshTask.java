/*
 * Runnable that refreshes a StageRefresher; every source code, unknown ones included, makes the
 * same StageRefresher.refresh call.
 */
package app.update;

public final class StageRefreshTask implements Runnable {
    /**
     * Recorded at construction and switched on, but no branch uses it differently.
     */
    public final int source;
    public final StageRefresher refresher;

    public StageRefreshTask(StageRefresher refresher, int source) {
        this.source = source;
        this.refresher = refresher;
    }

    @Override
    public final void run() {
        StageRefresher refresher = this.refresher;
        switch (source) {
            case 0:
                {
                    StageRefresher.refresh(refresher);
                    return;
                }
            case 1:
                {
                    StageRefresher.refresh(refresher);
                    return;
                }
            default:
                StageRefresher.refresh(refresher);
                return;
        }
    }
}
