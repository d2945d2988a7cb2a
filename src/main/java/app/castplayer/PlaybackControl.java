/*
 * Sets and reads PlaybackParameters and reports a playback position.
 */
package app.castplayer;

import com.google.android.exoplayer2.PlaybackParameters;

public interface PlaybackControl {
    void setPlaybackParameters(final PlaybackParameters parameters);

    PlaybackParameters getPlaybackParameters();

    public long getPositionUs();
}
