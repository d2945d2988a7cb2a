/*
 * Groups session settings into final fields filled from 55 positional constructor arguments, plus
 * one mutable counter. The constructor clamps every numeric argument to at least 0 and replaces
 * every null string with an empty string. It also substitutes LatencyStats.DEFAULT and
 * TuningProfile.NORMAL for a null latencyStats or tuningProfile. DEFAULT passes false, empty
 * strings and zeros, which are already normalized. queuedCount is public and not final, so any
 * write to it on the shared DEFAULT is seen by every holder of DEFAULT.
 */
package app.capability;

public final class SessionConfig2 {

    /**
     * Arguments are matched by position, and the trailing comments name the parameter each one
     * fills. When the constructor's parameters change, this list must change in the same order:
     * many neighbouring parameters share a type, so a shifted list would still compile.
     */
    public static final SessionConfig2 DEFAULT = new SessionConfig2(
            false,   // enabled
            "",      // name
            0,       // timeoutMs
            0,       // retryDelayMs
            0,       // maxWaitMs
            0,       // minWaitMs
            0,       // pollMs
            0,       // settleMs
            0,       // warmupMs
            0,       // cooldownMs
            0,       // idleMs
            0,       // maxFrames
            0,       // maxPackets
            0,       // maxSamples
            0,       // maxRows
            0,       // maxColumns
            0,       // bufferBytes
            0,       // chunkBytes
            0,       // cacheBytes
            0,       // pageBytes
            0,       // heapBytes
            0,       // stackBytes
            0,       // diskBytes
            0,       // netBytes
            0,       // gpuBytes
            0,       // tempBytes
            0,       // spanMs
            0,       // holdMs
            0,       // sliceMs
            0,       // stepMs
            0,       // windowMs
            "",      // hostName
            "",      // pathPrefix
            0,       // startOffsetMs
            0,       // endOffsetMs
            0,       // rangeMs
            0,       // priority
            "",      // scheme
            "",      // token
            "",      // userAgent
            "",      // referer
            false,   // cacheEnabled
            0,       // sizeLimit
            0,       // countLimit
            0,       // ttlMs
            0,       // retryLimit
            0,       // concurrency
            0,       // budgetMs
            false,   // strictMode
            false,   // verbose
            0,       // level
            "",      // tag
            0,       // deadlineMs
            LatencyStats.DEFAULT,   // latencyStats
            TuningProfile.NORMAL // tuningProfile
    );

    public final boolean enabled;
    public final String name;

    public final long timeoutMs;
    public final long retryDelayMs;
    public final long maxWaitMs;
    public final long minWaitMs;
    public final long pollMs;
    public final long settleMs;
    public final long warmupMs;
    public final long cooldownMs;
    public final long idleMs;

    /**
     * These counts are held as int. The constructor's Math.max(0, int) keeps them as int, so
     * values beyond Integer.MAX_VALUE cannot be stored.
     */
    public final int maxFrames;
    public final int maxPackets;
    public final int maxSamples;
    public final int maxRows;
    public final int maxColumns;

    public final long bufferBytes;
    public final long chunkBytes;
    public final long cacheBytes;
    public final long pageBytes;

    public final long heapBytes;
    public final long stackBytes;
    public final long diskBytes;
    public final long netBytes;
    public final long gpuBytes;
    public final long tempBytes;

    public final long spanMs;
    public final long holdMs;
    public final long sliceMs;
    public final long stepMs;
    public final long windowMs;

    public final String hostName;
    public final String pathPrefix;
    public final long startOffsetMs;
    public final long endOffsetMs;
    public final long rangeMs;
    public final int priority;
    public final String scheme;
    public final String token;
    public final String userAgent;
    public final String referer;
    public final boolean cacheEnabled;
    public final long sizeLimit;
    public final long countLimit;
    public final long ttlMs;
    public final int retryLimit;
    public final int concurrency;
    public final long budgetMs;
    public final boolean strictMode;
    public final boolean verbose;
    public final int level;
    public final String tag;
    public final long deadlineMs;
    public final LatencyStats latencyStats;
    public final TuningProfile tuningProfile;
    /** Frames queued behind the decoder for this session; LiveFeedbackController treats any as backpressure. */
    public int queuedCount;

    /**
     * Does not set queuedCount, so each new instance starts with it at 0, the Java default for an
     * int field.
     */
    public SessionConfig2(boolean enabled, String name, long timeoutMs, long retryDelayMs, long maxWaitMs, long minWaitMs, long pollMs, long settleMs, long warmupMs, long cooldownMs, long idleMs, int maxFrames, int maxPackets, int maxSamples, int maxRows, int maxColumns, long bufferBytes, long chunkBytes, long cacheBytes, long pageBytes, long heapBytes, long stackBytes, long diskBytes, long netBytes, long gpuBytes, long tempBytes, long spanMs, long holdMs, long sliceMs, long stepMs, long windowMs, String hostName, String pathPrefix, long startOffsetMs, long endOffsetMs, long rangeMs, int priority, String scheme, String token, String userAgent, String referer, boolean cacheEnabled, long sizeLimit, long countLimit, long ttlMs, int retryLimit, int concurrency, long budgetMs, boolean strictMode, boolean verbose, int level, String tag, long deadlineMs, LatencyStats latencyStats, TuningProfile tuningProfile) {
        this.enabled = enabled;
        // Strings are never null after construction, so name and the other text fields can be
        // tested with isEmpty() directly.
        this.name = name != null ? name : "";

        // Example: timeoutMs -100 is stored as 0 and 500 stays 500. Every duration, size and limit
        // argument follows this rule.
        this.timeoutMs = Math.max(0, timeoutMs);
        this.retryDelayMs = Math.max(0, retryDelayMs);
        this.maxWaitMs = Math.max(0, maxWaitMs);
        this.minWaitMs = Math.max(0, minWaitMs);
        this.pollMs = Math.max(0, pollMs);
        this.settleMs = Math.max(0, settleMs);
        this.warmupMs = Math.max(0, warmupMs);
        this.cooldownMs = Math.max(0, cooldownMs);
        this.idleMs = Math.max(0, idleMs);

        // The same clamp applies to the int fields: maxFrames -3 becomes 0.
        this.maxFrames = Math.max(0, maxFrames);
        this.maxPackets = Math.max(0, maxPackets);
        this.maxSamples = Math.max(0, maxSamples);
        this.maxRows = Math.max(0, maxRows);
        this.maxColumns = Math.max(0, maxColumns);

        // Byte sizes are clamped one by one. Nothing requires chunkBytes to fit inside
        // bufferBytes, or pageBytes inside cacheBytes.
        this.bufferBytes = Math.max(0, bufferBytes);
        this.chunkBytes = Math.max(0, chunkBytes);
        this.cacheBytes = Math.max(0, cacheBytes);
        this.pageBytes = Math.max(0, pageBytes);

        this.heapBytes = Math.max(0, heapBytes);
        this.stackBytes = Math.max(0, stackBytes);
        this.diskBytes = Math.max(0, diskBytes);
        this.netBytes = Math.max(0, netBytes);
        this.gpuBytes = Math.max(0, gpuBytes);
        this.tempBytes = Math.max(0, tempBytes);

        this.spanMs = Math.max(0, spanMs);
        this.holdMs = Math.max(0, holdMs);
        this.sliceMs = Math.max(0, sliceMs);
        this.stepMs = Math.max(0, stepMs);
        this.windowMs = Math.max(0, windowMs);

        this.hostName = hostName != null ? hostName : "";
        this.pathPrefix = pathPrefix != null ? pathPrefix : "";
        // The offsets are clamped independently, so no order is enforced between them: start 900
        // and end -1 give 900 and 0.
        this.startOffsetMs = Math.max(0, startOffsetMs);
        this.endOffsetMs = Math.max(0, endOffsetMs);
        this.rangeMs = Math.max(0, rangeMs);
        // priority, retryLimit, concurrency and level are ints that only lose negatives; no upper
        // bound is applied.
        this.priority = Math.max(0, priority);
        this.scheme = scheme != null ? scheme : "";
        this.token = token != null ? token : "";
        this.userAgent = userAgent != null ? userAgent : "";
        this.referer = referer != null ? referer : "";
        this.cacheEnabled = cacheEnabled;
        // A sizeLimit or countLimit of 0 is stored as 0; the constructor does not turn it into any
        // special no-limit value.
        this.sizeLimit = Math.max(0, sizeLimit);
        this.countLimit = Math.max(0, countLimit);
        this.ttlMs = Math.max(0, ttlMs);
        this.retryLimit = Math.max(0, retryLimit);
        this.concurrency = Math.max(0, concurrency);
        this.budgetMs = Math.max(0, budgetMs);
        this.strictMode = strictMode;
        this.verbose = verbose;
        // Unlike CapabilityConfig.level, any non-negative level is kept here, so 7 stays 7.
        this.level = Math.max(0, level);
        this.tag = tag != null ? tag : "";
        this.deadlineMs = Math.max(0, deadlineMs);
        // A null stats object or profile falls back to the shared default rather than being stored
        // as null.
        this.latencyStats = latencyStats != null ? latencyStats : LatencyStats.DEFAULT;
        this.tuningProfile = tuningProfile != null ? tuningProfile : TuningProfile.NORMAL;
    }
}
