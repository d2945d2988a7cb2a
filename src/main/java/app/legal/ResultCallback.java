package app.legal;

import app.castplayer.NetworkMonitor;

/** Receives the outcome of a legal manifest request. */
public interface ResultCallback {
    void onResult(NetworkMonitor result);
}
