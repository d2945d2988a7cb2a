package audio;

/**
 * The audio sink a renderers factory hands to the player's audio renderers, fixed to the
 * builder's settings when it is made. The ExoPlayer stand-in renders no audio, so nothing writes
 * to it yet.
 */
public final class AudioOutput {
    public final boolean enableDecoderFallback;
    public final boolean enableFloatOutput;
    public final int downmixMode;
    public final Object processorChain;

    public AudioOutput(AudioOutputBuilder builder) {
        this.enableDecoderFallback = builder.enableDecoderFallback;
        this.enableFloatOutput = builder.enableFloatOutput;
        this.downmixMode = builder.downmixMode;
        this.processorChain = builder.processorChain;
    }
}
