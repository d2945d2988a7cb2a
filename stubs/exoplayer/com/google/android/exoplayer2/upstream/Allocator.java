// Stand-in for ExoPlayer's com.google.android.exoplayer2.upstream.Allocator (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.upstream;

import loader.MemoryBlock;

/** Hands out blocks of sample memory of one size. This build names its methods with letters. */
public interface Allocator {

    /** allocate. */
    MemoryBlock d();

    /** release: the block may be handed out again. */
    void a(MemoryBlock block);

    /** getIndividualAllocationLength. */
    int e();
}
