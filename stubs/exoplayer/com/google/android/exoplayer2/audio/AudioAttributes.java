// Stand-in for ExoPlayer's com.google.android.exoplayer2.audio.AudioAttributes (no registry serves ExoPlayer, and
// this tree uses a modified build of it): only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.audio;

/** The attributes of played audio. */
public final class AudioAttributes {

    /** The content type (1 speech, 2 music, 3 movie, 4 sonification; 0 unknown). */
    public final int B;

    public AudioAttributes(int contentType) {
        this.B = contentType;
    }
}
