// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.hls.HlsDataSourceFactory (no registry serves ExoPlayer, and this tree uses a modified build of it):
// only the members that this project calls, written from its callers.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

/** Makes the data sources that HLS loading reads through. */
public interface HlsDataSourceFactory {

    DataSource createDataSource();
}
