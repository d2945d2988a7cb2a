package playback;

import app.playback.AebOutputStream;
import app.playback.TimeStretchProcessor;

/**
 * The RTSP audio time stretcher used when the native Sonic library is not loaded: the Java
 * {@link TimeStretchProcessor} behind the same stream interface as the native
 * {@link app.playback.SonicAudioProcessor}.
 */
public final class JavaTimeStretcher implements AebOutputStream {
    public final TimeStretchProcessor processor;
    public boolean closed;

    public JavaTimeStretcher(int channels) {
        this.processor = new TimeStretchProcessor(channels);
        processor.start();
    }

    @Override
    public void write(short[] audioData, int frames) {
        checkNotClosed();
        processor.writeSamples(audioData, frames);
    }

    @Override
    public int available() {
        checkNotClosed();
        return processor.getPlaybackPosition();
    }

    @Override
    public int read(short[] buffer, int frames) {
        checkNotClosed();
        return processor.readSamples(buffer, frames);
    }

    @Override
    public int pending() {
        checkNotClosed();
        return processor.getInputFrames();
    }

    @Override
    public void pause() {
        processor.start();
    }

    @Override
    public void setSpeed(float speed) {
        processor.setSpeed(speed);
    }

    @Override
    public void close() {
        processor.close();
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("stretcher closed");
        }
    }
}
