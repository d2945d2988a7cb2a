package playlist;

import java.util.Collections;
import java.util.List;

/** An HLS master playlist: its base URI and the media playlist URLs of its variants. */
public final class MasterList {

    /** No variants. */
    public static final MasterList EMPTY = new MasterList("", Collections.emptyList());

    public final String baseUri;

    public final List<String> variantUrls;

    public MasterList(String baseUri, List<String> variantUrls) {
        this.baseUri = baseUri;
        this.variantUrls = variantUrls;
    }
}
