package app.render;

import app.castplayer.TextureInfo;
import app.playback.PlaybackAdapter;

/**
 * A frame-processor task that hands one texture back to the producing stage of a chaining
 * adapter (its primary): kind 0 releases the output texture the consumer is done with.
 */
public final class FrameDelivery implements app.effect.FrameTask {

    public final PlaybackAdapter adapter;

    public final TextureInfo texture;

    public final int kind;

    public FrameDelivery(PlaybackAdapter adapter, TextureInfo texture, int kind) {
        this.adapter = adapter;
        this.texture = texture;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((FrameSource) adapter.primary).releaseOutputFrame(texture);
    }
}
