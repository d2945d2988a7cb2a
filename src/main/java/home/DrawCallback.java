package home;

/** Runs once when the playback host has drawn its first frame (app.cast.timer.DispatchTask kind 19). */
public interface DrawCallback extends Runnable {
}
