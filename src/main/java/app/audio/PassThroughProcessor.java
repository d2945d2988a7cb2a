package app.audio;

import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Hands its input on unchanged. It reports itself inactive, so a chain may skip it; when it is
 * fed, input becomes output as it is.
 */
public class PassThroughProcessor implements AudioProcessor {

    private ByteBuffer output = AudioProcessor.a;
    private boolean inputEnded;

    @Override
    public AudioFormat i(AudioFormat inputFormat) throws UnhandledAudioFormatException {
        return inputFormat;
    }

    @Override
    public boolean h() {
        return false;
    }

    @Override
    public void j(ByteBuffer input) {
        int remaining = input.remaining();
        if (remaining == 0) {
            return;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(remaining).order(ByteOrder.nativeOrder());
        copy.put(input);
        copy.flip();
        output = copy;
    }

    @Override
    public void g() {
        inputEnded = true;
    }

    @Override
    public ByteBuffer f() {
        ByteBuffer out = output;
        output = AudioProcessor.a;
        return out;
    }

    @Override
    public boolean c() {
        return inputEnded && output == AudioProcessor.a;
    }

    @Override
    public void flush() {
        output = AudioProcessor.a;
        inputEnded = false;
    }

    @Override
    public void e() {
        flush();
    }
}
