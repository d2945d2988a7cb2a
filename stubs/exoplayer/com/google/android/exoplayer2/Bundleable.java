// Stand-in for ExoPlayer's com.google.android.exoplayer2.Bundleable (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2;

import android.os.Bundle;

/** A value that can be rebuilt from a Bundle. */
public interface Bundleable {

    /** The value as a Bundle, for Creator.e to rebuild it. */
    Bundle toBundle();

    /** Rebuilds a value from a Bundle; this build names the method e. */
    interface Creator {
        Bundleable e(Bundle bundle);
    }
}
