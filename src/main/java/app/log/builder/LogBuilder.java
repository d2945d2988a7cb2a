package app.log.builder;

import java.util.ArrayList;

/** The settings of a log pipeline being put together: the minimum level, the queue capacity and the sinks (CastChannels). */
public final class LogBuilder {

    public int level;

    public int capacity;

    public final ArrayList sinks = new ArrayList();
}
