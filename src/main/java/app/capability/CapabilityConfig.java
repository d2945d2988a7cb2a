/*
 * Holds a normalized, unchangeable copy of the settings and counters read from a PlaybackStats
 * object. The one constructor assigns each field once from the same-named field of its argument
 * and cleans values as it goes. Most numbers are clamped so negatives become 0, most strings turn
 * null into an empty string, the two JSON text fields fall back to "{}" unless they look like an
 * object, and level keeps only four listed values. DEFAULT is produced by running a fresh
 * PlaybackStats through that constructor, so it follows the same rules. unsetIfNegative is a
 * separate helper that maps negatives to -1 instead of 0.
 */
package app.capability;

public final class CapabilityConfig {

    /**
     * Created during class initialization. Every field is final and holds a primitive or a String,
     * so no caller can alter this shared instance.
     */
    public static final CapabilityConfig DEFAULT = new CapabilityConfig(new PlaybackStats());

    /**
     * Boolean settings are copied from the source unchanged and are not checked against each
     * other, so audioOnly and videoOnly can both be true.
     */
    public final boolean audioOnly;
    public final boolean videoOnly;
    /**
     * host, path, userAgent, scheme and token are never null after construction; a null source
     * value becomes an empty string.
     */
    public final String host;
    public final String path;
    public final long timeoutMs;
    public final String userAgent;
    /**
     * maxBytes and minBytes are clamped separately and never compared, so a source with minBytes
     * 500 and maxBytes -1 yields minBytes 500 and maxBytes 0.
     */
    public final long maxBytes;
    public final long minBytes;
    public final boolean secure;
    public final boolean retryOnError;
    public final boolean preload;
    public final long bufferMs;
    public final long rebufferMs;
    public final long backBufferMs;
    public final String scheme;
    public final String token;
    public final long startMs;
    public final long endMs;
    public final long seekMs;
    public final long liveOffsetMs;
    public final long pollMs;
    public final long connectMs;
    public final long readMs;
    public final long writeMs;
    public final long retryCount;
    /**
     * The constructor does not clamp this field, so it may hold a negative value, unlike the byte
     * limits around it.
     */
    public final long cacheSizeBytes;
    public final long priority;
    public final long hitCount;
    /**
     * Copied without clamping, so it can be negative even though hitCount never is.
     */
    public final long missCount;
    public final boolean sticky;
    public final long evictCount;
    public final long loadCount;
    public final long errorCount;
    public final long skipCount;
    public final long sizeBytes;
    public final long limit;
    public final String label;
    public final long weight;

    /**
     * After construction this is always a trimmed string that starts with "{" and ends with "}".
     * Only those two characters are checked, so the text between them is not parsed.
     */
    public final String metaJson;
    public final String optionsJson;

    /**
     * Every numeric field from here through revision is at least 0 after construction.
     */
    public final long depth;
    public final long width;
    public final long height;
    public final long bitrate;
    public final long fps;
    public final long sampleRate;
    public final long channels;

    public final long frames;
    public final long offsetBytes;
    public final long lengthBytes;
    public final long gapMs;
    public final String codec;
    public final long ttlMs;
    public final long staleMs;
    public final long graceMs;
    public final long windowMs;
    public final long epoch;
    public final long generation;
    public final long version;
    public final long revision;
    public final boolean strict;

    /**
     * Hop, retry and capacity values in this group are each clamped to at least 0.
     */
    public final long hops;
    public final long maxHops;
    public final long maxRetries;
    public final long backoffMs;
    public final long jitterMs;
    public final long capacity;
    public final long reserved;
    public final long quota;

    public final long budget;
    public final long cost;
    public final long spent;
    public final long remaining;
    public final long deadline;
    public final long slack;
    public final long margin;
    public final long lag;
    public final boolean lowLatency;
    public final long jitterBudgetMs;
    public final long minGapMs;
    public final long maxGapMs;
    public final long stepMs;
    public final long spanMs;
    public final long tickMs;
    public final long tockMs;
    public final String provider;
    public final long ratio;
    public final long numerator;
    public final long denominator;
    public final long bucketCount;
    public final String dialect;
    public final String locale;
    public final String zone;
    public final long threadCount;
    public final long poolSize;
    public final long queueLimit;
    /**
     * burstLimit and refillRate skip clamping in the constructor and keep any negative source
     * value, unlike queueLimit just above.
     */
    public final long burstLimit;
    public final long refillRate;
    public final long rejectCount;
    public final long drainCount;
    public final long maxItems;
    public final String tag;
    public final long idleMs;
    public final String fallback;
    public final long dropCount;
    public final long pendingCount;
    public final long flushMs;
    public final long syncMs;
    public final long retryDelayMs;
    public final long minTokens;
    public final long maxTokens;
    public final long refreshMs;
    public final long expireMs;
    public final long handshakeMs;
    public final long requestTimeoutMs;
    public final long maxInflight;
    public final long minInflight;
    public final long queueDepth;
    public final long backlog;
    public final long lagMs;
    public final long sampleCount;
    public final long ackCount;
    public final long nackCount;
    public final String displayName;
    public final String description;
    public final String category;
    public final long hopLimit;
    public final long ttlSeconds;
    public final long maxSegments;
    public final long segmentMs;
    public final long prefetchCount;
    public final long prefetchMs;
    public final long maxSessions;
    public final long idleTimeoutMs;
    public final long closeTimeoutMs;
    public final long openCount;
    public final long closeCount;
    public final long resetCount;
    public final long retainMs;
    public final long pruneMs;
    /**
     * These three strings are the only ones copied without the null-to-empty substitution, so each
     * of them can be null.
     */
    public final String encoding;
    public final String mimeSubtype;
    public final String boundary;
    public final long chunkSize;
    public final long chunkCount;
    public final long padBytes;
    public final long alignBytes;
    public final long offsetMs;
    public final long spanCount;
    public final long windowCount;
    public final String profile;
    /**
     * Ends up as 0 or exactly one of 1000, 1020, 1050 and 1080. For example, a source value of
     * 1030 or -5 is stored as 0.
     */
    public final int level;
    public final long rateLimit;
    public final long burstMs;
    public final long lingerMs;
    public final long staleAfterMs;
    public final long expiryMs;
    public final long retryBudget;
    public final long retryWindowMs;
    public final long cooldownMs;
    public final long probeMs;
    public final long probeCount;
    public final long sampleRateHz;
    public final long jitterCapMs;
    public final long slotCount;
    public final long slotMs;
    public final long hintCount;
    public final long gapCount;
    public final long gapTotalMs;
    public final long burstCount;
    public final long burstWindowMs;
    public final long peakCount;
    public final long peakMs;
    public final long floorMs;
    public final String extra;

    /**
     * Needs a non-null base: the first statement reads base.audioOnly, so a null argument throws
     * NullPointerException before any field is set. Math.max(0, v) maps every negative value,
     * including Long.MIN_VALUE, to 0 and leaves other values alone. For example, timeoutMs -250
     * gives 0 and 3000 stays 3000.
     */
    public CapabilityConfig(PlaybackStats base) {
        audioOnly = base.audioOnly;
        videoOnly = base.videoOnly;
        // Each value is read from base once, so later reassignments of base's fields do not show
        // up in this object.
        host = base.host == null ? "" : base.host;
        path = base.path == null ? "" : base.path;
        timeoutMs = Math.max(0, base.timeoutMs);
        userAgent = base.userAgent == null ? "" : base.userAgent;
        maxBytes = Math.max(0, base.maxBytes);
        minBytes = Math.max(0, base.minBytes);
        secure = base.secure;
        retryOnError = base.retryOnError;
        preload = base.preload;
        bufferMs = Math.max(0, base.bufferMs);
        rebufferMs = Math.max(0, base.rebufferMs);
        backBufferMs = Math.max(0, base.backBufferMs);
        scheme = base.scheme == null ? "" : base.scheme;
        token = base.token == null ? "" : base.token;
        // startMs and endMs are clamped independently, so an endMs below startMs is kept: start
        // 5000 and end -1 become 5000 and 0.
        startMs = Math.max(0, base.startMs);
        endMs = Math.max(0, base.endMs);
        seekMs = Math.max(0, base.seekMs);
        liveOffsetMs = Math.max(0, base.liveOffsetMs);
        pollMs = Math.max(0, base.pollMs);
        connectMs = Math.max(0, base.connectMs);
        readMs = Math.max(0, base.readMs);
        writeMs = Math.max(0, base.writeMs);
        retryCount = Math.max(0, base.retryCount);
        cacheSizeBytes = base.cacheSizeBytes;
        priority = Math.max(0, base.priority);
        hitCount = Math.max(0, base.hitCount);
        missCount = base.missCount;
        sticky = base.sticky;
        evictCount = Math.max(0, base.evictCount);
        loadCount = Math.max(0, base.loadCount);
        errorCount = Math.max(0, base.errorCount);
        skipCount = Math.max(0, base.skipCount);
        sizeBytes = Math.max(0, base.sizeBytes);
        limit = Math.max(0, base.limit);
        label = base.label == null ? "" : base.label;
        weight = Math.max(0, base.weight);
        // Worked example: "  {\"a\":1}  " trims to {\"a\":1} and is kept, while null, "", "[1]"
        // and "{" all become "{}". optionsJson on the following lines uses the same rule.
        String meta = base.metaJson == null ? "" : base.metaJson.trim();
        metaJson = meta.startsWith("{") && meta.endsWith("}") ? meta : "{}";
        String opt = base.optionsJson == null ? "" : base.optionsJson.trim();
        optionsJson = opt.startsWith("{") && opt.endsWith("}") ? opt : "{}";

        // Media properties only lose negatives. A width or fps of 0 passes through, so readers
        // cannot assume these values are positive.
        depth = Math.max(0, base.depth);
        width = Math.max(0, base.width);
        height = Math.max(0, base.height);
        bitrate = Math.max(0, base.bitrate);
        fps = Math.max(0, base.fps);
        sampleRate = Math.max(0, base.sampleRate);
        channels = Math.max(0, base.channels);

        frames = Math.max(0, base.frames);
        offsetBytes = Math.max(0, base.offsetBytes);
        lengthBytes = Math.max(0, base.lengthBytes);
        gapMs = Math.max(0, base.gapMs);
        codec = base.codec == null ? "" : base.codec;
        ttlMs = Math.max(0, base.ttlMs);
        staleMs = Math.max(0, base.staleMs);
        graceMs = Math.max(0, base.graceMs);
        windowMs = Math.max(0, base.windowMs);
        epoch = Math.max(0, base.epoch);
        generation = Math.max(0, base.generation);
        version = Math.max(0, base.version);
        revision = Math.max(0, base.revision);
        strict = base.strict;

        hops = Math.max(0, base.hops);
        maxHops = Math.max(0, base.maxHops);
        maxRetries = Math.max(0, base.maxRetries);
        backoffMs = Math.max(0, base.backoffMs);
        jitterMs = Math.max(0, base.jitterMs);
        capacity = Math.max(0, base.capacity);
        reserved = Math.max(0, base.reserved);
        quota = Math.max(0, base.quota);

        budget = Math.max(0, base.budget);
        cost = Math.max(0, base.cost);
        spent = Math.max(0, base.spent);
        remaining = Math.max(0, base.remaining);
        deadline = Math.max(0, base.deadline);
        slack = Math.max(0, base.slack);
        margin = Math.max(0, base.margin);
        lag = Math.max(0, base.lag);
        lowLatency = base.lowLatency;
        jitterBudgetMs = Math.max(0, base.jitterBudgetMs);
        minGapMs = Math.max(0, base.minGapMs);
        maxGapMs = Math.max(0, base.maxGapMs);
        stepMs = Math.max(0, base.stepMs);
        spanMs = Math.max(0, base.spanMs);
        tickMs = Math.max(0, base.tickMs);
        tockMs = Math.max(0, base.tockMs);
        provider = base.provider == null ? "" : base.provider;
        // ratio, numerator and denominator are not checked against one another, and denominator
        // may be 0, which matters to any reader that divides by it.
        ratio = Math.max(0, base.ratio);
        numerator = Math.max(0, base.numerator);
        denominator = Math.max(0, base.denominator);
        bucketCount = Math.max(0, base.bucketCount);
        dialect = base.dialect == null ? "" : base.dialect;
        locale = base.locale == null ? "" : base.locale;
        zone = base.zone == null ? "" : base.zone;
        threadCount = Math.max(0, base.threadCount);
        poolSize = Math.max(0, base.poolSize);
        queueLimit = Math.max(0, base.queueLimit);
        burstLimit = base.burstLimit;
        refillRate = base.refillRate;
        rejectCount = Math.max(0, base.rejectCount);
        drainCount = Math.max(0, base.drainCount);
        maxItems = Math.max(0, base.maxItems);
        tag = base.tag == null ? "" : base.tag;
        idleMs = Math.max(0, base.idleMs);
        fallback = base.fallback == null ? "" : base.fallback;
        dropCount = Math.max(0, base.dropCount);
        pendingCount = Math.max(0, base.pendingCount);
        flushMs = Math.max(0, base.flushMs);
        syncMs = Math.max(0, base.syncMs);
        retryDelayMs = Math.max(0, base.retryDelayMs);
        // minTokens and maxTokens, like minInflight and maxInflight, are each clamped on their
        // own, with no check that the minimum stays at or below the maximum.
        minTokens = Math.max(0, base.minTokens);
        maxTokens = Math.max(0, base.maxTokens);
        refreshMs = Math.max(0, base.refreshMs);
        expireMs = Math.max(0, base.expireMs);
        handshakeMs = Math.max(0, base.handshakeMs);
        requestTimeoutMs = Math.max(0, base.requestTimeoutMs);
        maxInflight = Math.max(0, base.maxInflight);
        minInflight = Math.max(0, base.minInflight);
        queueDepth = Math.max(0, base.queueDepth);
        backlog = Math.max(0, base.backlog);
        lagMs = Math.max(0, base.lagMs);
        sampleCount = Math.max(0, base.sampleCount);
        ackCount = Math.max(0, base.ackCount);
        nackCount = Math.max(0, base.nackCount);
        displayName = base.displayName == null ? "" : base.displayName;
        description = base.description == null ? "" : base.description;
        category = base.category == null ? "" : base.category;
        hopLimit = Math.max(0, base.hopLimit);
        ttlSeconds = Math.max(0, base.ttlSeconds);
        maxSegments = Math.max(0, base.maxSegments);
        segmentMs = Math.max(0, base.segmentMs);
        prefetchCount = Math.max(0, base.prefetchCount);
        prefetchMs = Math.max(0, base.prefetchMs);
        maxSessions = Math.max(0, base.maxSessions);
        idleTimeoutMs = Math.max(0, base.idleTimeoutMs);
        closeTimeoutMs = Math.max(0, base.closeTimeoutMs);
        openCount = Math.max(0, base.openCount);
        closeCount = Math.max(0, base.closeCount);
        resetCount = Math.max(0, base.resetCount);
        retainMs = Math.max(0, base.retainMs);
        pruneMs = Math.max(0, base.pruneMs);
        encoding = base.encoding;
        mimeSubtype = base.mimeSubtype;
        boundary = base.boundary;
        chunkSize = Math.max(0, base.chunkSize);
        chunkCount = Math.max(0, base.chunkCount);
        padBytes = Math.max(0, base.padBytes);
        alignBytes = Math.max(0, base.alignBytes);
        offsetMs = Math.max(0, base.offsetMs);
        spanCount = Math.max(0, base.spanCount);
        windowCount = Math.max(0, base.windowCount);
        profile = base.profile == null ? "" : base.profile;
        // only the supported levels are kept, anything else becomes 0
        level = base.level == 1000
                || base.level == 1020
                || base.level == 1050
                || base.level == 1080
                ? base.level
                : 0;
        // rateLimit, like hintCount below, is copied without clamping and may be negative.
        rateLimit = base.rateLimit;
        // From here through floorMs, every number except hintCount is clamped to at least 0.
        burstMs = Math.max(0, base.burstMs);
        lingerMs = Math.max(0, base.lingerMs);
        staleAfterMs = Math.max(0, base.staleAfterMs);
        expiryMs = Math.max(0, base.expiryMs);
        retryBudget = Math.max(0, base.retryBudget);
        retryWindowMs = Math.max(0, base.retryWindowMs);
        cooldownMs = Math.max(0, base.cooldownMs);
        probeMs = Math.max(0, base.probeMs);
        probeCount = Math.max(0, base.probeCount);
        sampleRateHz = Math.max(0, base.sampleRateHz);
        jitterCapMs = Math.max(0, base.jitterCapMs);
        slotCount = Math.max(0, base.slotCount);
        slotMs = Math.max(0, base.slotMs);
        hintCount = base.hintCount;
        gapCount = Math.max(0, base.gapCount);
        gapTotalMs = Math.max(0, base.gapTotalMs);
        burstCount = Math.max(0, base.burstCount);
        burstWindowMs = Math.max(0, base.burstWindowMs);
        peakCount = Math.max(0, base.peakCount);
        peakMs = Math.max(0, base.peakMs);
        floorMs = Math.max(0, base.floorMs);
        // Applies the same null-to-empty rule as the other strings, with the condition written the
        // other way round.
        extra = base.extra != null ? base.extra : "";
    }

    /**
     * Returns -1 for any negative input and the input itself otherwise: -5 gives -1, 0 gives 0 and
     * 42 gives 42. The constructor clamps negatives to 0 instead and does not call this helper.
     */
    public static long unsetIfNegative(long value) {
        return value < 0 ? -1 : value;
    }
}
