// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source;

import source.BufferedLoader;
import source.CombinedLoader;

/** Combines loaders into one. This build names its method p. */
public interface CompositeSequenceableLoaderFactory {

    CombinedLoader p(BufferedLoader... loaders);
}
