package app.task2;

import android.view.Surface;

import app.capability.PlaybackPosition;
import app.capability.PlaybackRequest;

/**
 * Loads a request again from a position and plays it when prepared (a replay of completed
 * media), for the generation its gate carries.
 */
public final class LoadTask implements Runnable {
    public final SystemPlayer player;
    public final PlaybackRequest request;
    public final Surface surface;
    public final long positionMs;
    public final PlaybackPosition gate;
    public final int kind;

    public LoadTask(SystemPlayer player, PlaybackRequest request, Surface surface, long positionMs, PlaybackPosition gate,
            int kind) {
        this.player = player;
        this.request = request;
        this.surface = surface;
        this.positionMs = positionMs;
        this.gate = gate;
        this.kind = kind;
    }

    @Override
    public final void run() {
        player.postLoad(request.source.source, surface, positionMs, gate.getPosition(), gate, null);
        player.playWhenPrepared = true;
    }
}
