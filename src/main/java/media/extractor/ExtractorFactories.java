package media.extractor;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

/** Extractor creation shared by the factories. */
public final class ExtractorFactories {

    private ExtractorFactories() {
    }

    /** The factory's extractors for a stream; the URI and response headers do not change the choice. */
    public static Extractor[] create(ExtractorsFactory factory, Uri uri, Map responseHeaders) {
        return factory.createExtractors();
    }
}
