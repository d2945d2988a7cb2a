// Stand-in for ExoPlayer's com.google.android.exoplayer2.c_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers: a player event bound to its player
// (B), whose current media metadata app/task/ListenerAdapter kind 9 hands to the listeners.
package com.google.android.exoplayer2;

public class c_2 {

    public final ExoPlayerImpl B;

    public c_2(ExoPlayerImpl player) {
        this.B = player;
    }
}
