package audio;

import android.content.Context;

/**
 * Settings for the audio sink a renderers factory builds (LegacyNativeSonicRenderersFactory):
 * decoder fallback, float output, the downmix mode (1 on, 0 off) and the audio processor chain
 * that every sink runs its PCM through.
 */
public final class AudioOutputBuilder {
    public final Context context;
    public boolean enableDecoderFallback;
    public boolean enableFloatOutput;
    public int downmixMode;
    public Object processorChain;

    public AudioOutputBuilder(Context context) {
        this.context = context;
    }
}
