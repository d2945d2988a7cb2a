package app.task2;

/** The gated transport commands of SystemPlayer: kind 0 pause, 1 stop, 2 play. */
public final class AudioFault implements Runnable {
    public final SystemPlayer player;
    public final int kind;

    public AudioFault(SystemPlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public final void run() {
        new PlayerTask(player, kind == 0 ? 3 : kind == 1 ? 4 : 2).run();
    }
}
