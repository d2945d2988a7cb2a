package app.playback;

/** A deferred step, picked by kind: 4 hides the message view of its ComponentHolder. */
public final class AcceptTask implements Runnable {

    public final int kind;

    public final Object target;

    public AcceptTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((ComponentHolder) target).detachView();
                return;
            default:
                throw new IllegalStateException("Unknown task kind " + kind);
        }
    }
}
