package app.castplayer;

/** A platform message taken from a {@link HandlerWrapper}; its wrapper goes back to the pool when recycled. */
public final class Message {

    public android.os.Message message;

    public boolean sendToTarget() {
        android.os.Message platformMessage = message;
        platformMessage.getClass();
        platformMessage.sendToTarget();
        recycle();
        return true;
    }

    public void recycle() {
        message = null;
        synchronized (HandlerWrapper.messagePool) {
            if (HandlerWrapper.messagePool.size() < 50) {
                HandlerWrapper.messagePool.add(this);
            }
        }
    }
}
