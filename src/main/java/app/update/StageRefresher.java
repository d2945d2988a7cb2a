package app.update;

/** Something on the home stage that redraws itself when a {@link StageRefreshTask} runs. */
public interface StageRefresher {
    void refresh();

    /** A missing refresher is skipped. */
    static void refresh(StageRefresher refresher) {
        if (refresher != null) refresher.refresh();
    }
}
