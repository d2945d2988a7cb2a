/*
 * Adapts a DataSource.Factory to the HlsDataSourceFactory interface. Each createDataSource call
 * goes straight to the wrapped factory, so it serves every HLS request.
 */
package app.cache.media;

import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DataSourceFactoryAdapter implements HlsDataSourceFactory {
    public final DataSource.Factory factory;

    public DataSourceFactoryAdapter(DataSource.Factory factory) {
        this.factory = factory;
    }

    @Override
    public final DataSource createDataSource() {
        return this.factory.createDataSource();
    }
}
