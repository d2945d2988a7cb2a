// Stand-in for ExoPlayer's com.google.android.exoplayer2.effect.a_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers.
package com.google.android.exoplayer2.effect;

public class a_2 {
}
