// Stand-in for ExoPlayer's com.google.android.exoplayer2.audio.AudioProcessor (no registry serves ExoPlayer, and this
// tree uses a modified build of it): only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Processes PCM audio: configured with an input format, fed input buffers, read for output. This
 * build names its members with letters; each says what it is.
 */
public interface AudioProcessor {

    /** EMPTY_BUFFER: an empty, native-ordered buffer. */
    ByteBuffer a = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    /** configure: the output format for inputFormat; throws when the format is not handled. */
    AudioFormat i(AudioFormat inputFormat) throws UnhandledAudioFormatException;

    /** isActive. */
    boolean h();

    /** queueInput. */
    void j(ByteBuffer input);

    /** queueEndOfStream. */
    void g();

    /** getOutput. */
    ByteBuffer f();

    /** isEnded. */
    boolean c();

    void flush();

    /** reset. */
    void e();

    /** A PCM format: a sample rate, b channel count, c encoding (2 = 16-bit), d bytes per frame. */
    final class AudioFormat {

        /** NOT_SET. */
        public static final AudioFormat e = new AudioFormat(-1, -1, -1);

        public final int a;

        public final int b;

        public final int c;

        public final int d;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.a = sampleRate;
            this.b = channelCount;
            this.c = encoding;
            this.d = encoding == 2 && channelCount > 0 ? 2 * channelCount : -1;
        }
    }

    /** The processor cannot take this input format. */
    final class UnhandledAudioFormatException extends Exception {

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled format: sampleRate=" + inputAudioFormat.a + " channels=" + inputAudioFormat.b + " encoding=" + inputAudioFormat.c);
        }
    }
}
