package collect;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/** Collects the lines of an RTSP message in order and builds them into an unmodifiable list. */
public final class SessionProvider {
    private final List<String> lines = new ArrayList<>();

    public SessionProvider add(String line) {
        if (line == null) {
            throw new NullPointerException("null line");
        }
        lines.add(line);
        return this;
    }

    public MediaSession<String> build() {
        return new Lines(lines.toArray(new String[0]));
    }

    private static final class Lines extends AbstractList<String> implements MediaSession<String>, RandomAccess {
        private final String[] items;

        Lines(String[] items) {
            this.items = items;
        }

        @Override
        public String get(int index) {
            return items[index];
        }

        @Override
        public int size() {
            return items.length;
        }
    }
}
