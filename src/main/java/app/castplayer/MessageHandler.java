package app.castplayer;

/** Sends messages and runnables to one looper thread. */
public interface MessageHandler {

    Message obtainMessage(int what, int arg1, int arg2);

    Message obtainMessage(int what, Object obj);

    boolean sendEmptyMessage(int what);

    boolean post(Runnable runnable);
}
