/*
 * Pairs an RTSP audio pipeline with the AudioTrack it plays through, as two final fields set once
 * when the holder is built.
 */
package app.playback;

import android.media.AudioTrack;

import com.pelvilia.receiver.player.rtspnative.codec.RtspAudioPipeline;

public final class AudioTrackHolder {
    public final RtspAudioPipeline pipeline;
    public final AudioTrack track;

    public AudioTrackHolder(RtspAudioPipeline pipeline, AudioTrack track) {
        this.pipeline = pipeline;
        this.track = track;
    }
}
