package collect;

import java.util.List;

/** The lines of an RTSP message (or the entries of a header), an unmodifiable list. */
public interface MediaSession<E> extends List<E> {
}
