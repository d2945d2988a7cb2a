package app.system;

/** Mode {@code 0} reports a load failure; any other mode closes the session and,
 *  if it was active, reports code {@code 8} with its position to the listener. */
public final class PlayerLoadTask implements Runnable {

    public final int mode;
    public final WebPageSession player;

    public PlayerLoadTask(WebPageSession player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override public final void run() {
        switch (mode) {
            case 0 -> player.reportError("loadFailed");
            default -> {
                // Sampled before close(), so the report depends on whether the session was active
                // going in.
                boolean emit = player.isActive();
                player.close();
                if (emit && player.listener != null) {
                    player.listener.reportCode(8, player.position);
                }
            }
        }
    }
}
