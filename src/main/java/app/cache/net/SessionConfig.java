/*
 * Holds receiver options, with defaults, copying and conversion into ReceiverSettings. The
 * no-argument constructor fills the defaults. The copy constructor copies all fields, replacing
 * null option objects and a zero pollCount with defaults, and checks no ranges. copy() starts from
 * the defaults, trims strings, turns zero counts into 1, and throws IllegalArgumentException when
 * maxLines is outside 100..10000 or speedWindowMs is outside 0..300000. build() applies the same
 * two range checks while mapping a subset of the fields onto a new ReceiverSettings.
 */
package app.cache.net;

import android.os.Build;

import app.cast.AppBuildInfo;
import app.cast.CodeSource;
import app.cast.ReceiverSettings;
import app.cast.StubCastHost;
import app.capability.SourceOptions;
import app.options.CastOptions;
import com.pelvilia.receiver.player.rtspnative.PlaybackListener;

public final class SessionConfig {
    public CodeSource streamType;
    public CastOptions retryPolicy;
    public PlaybackListener renderOptions;
    public String name;
    public String label;
    /**
     * build and copy turn 0 into 1 and pass negative values through unchanged.
     */
    public int concurrency;
    public boolean autoStart;
    public boolean keepAlive;
    public boolean ready;
    public String tagFilter;
    /**
     * build sends this value to ReceiverSettings.retryCount.
     */
    public int scanLimit;
    /**
     * copy and build reject values outside 100..10000, so the default of 2000 passes.
     */
    public int maxLines;
    public boolean cacheEnabled;
    public AppBuildInfo mediaPolicy;
    public StubCastHost protocol;
    public SourceOptions transport;
    /**
     * copy and build reject values outside 0..300000; the default is 60000.
     */
    public long speedWindowMs;
    public int logLevel;
    public boolean trackEvents;
    public boolean legacyMode;
    public boolean verbose;
    /**
     * The copy constructor and copy turn 0 into 1; build does not read it.
     */
    public int pollCount;
    public boolean muted;
    public boolean persistent;
    /** Whether playing video is paused when the app goes to the background (images never are). */
    public boolean pauseOnBackground;
    /** The receiver's availability at each start, until the network monitor reports the network. */
    public boolean availableByDefault;

    public SessionConfig() {
        this.name = "Cast Receiver";
        this.label = "";
        this.concurrency = 1;
        this.autoStart = true;
        this.keepAlive = true;
        this.retryPolicy = CastOptions.defaults();
        this.tagFilter = "";
        this.maxLines = 2000;
        // logLevel starts as the SDK level, and legacyMode is true below API 29; for example, SDK
        // 28 gives logLevel 28 and legacyMode true.
        this.legacyMode = (this.logLevel = Build.VERSION.SDK_INT) < 29;
        this.verbose = true;
        this.trackEvents = true;
        this.persistent = true;
        this.pauseOnBackground = true;
        this.availableByDefault = true;
        this.speedWindowMs = 60000L;
        this.pollCount = 1;
        this.mediaPolicy = AppBuildInfo.empty();
        this.transport = SourceOptions.DISABLED;
        this.streamType = CodeSource.STUB;
        this.protocol = StubCastHost.DISABLED;
        this.renderOptions = PlaybackListener.DEFAULT;
    }

    /**
     * concurrency is copied without the 0-to-1 change that copy and build make.
     */
    public SessionConfig(SessionConfig other) {
        this.name = other.name;
        this.label = other.label;
        this.scanLimit = other.scanLimit;
        this.concurrency = other.concurrency;
        this.autoStart = other.autoStart;
        this.keepAlive = other.keepAlive;
        CastOptions castOptions = other.retryPolicy;
        if (castOptions == null) {
            castOptions = CastOptions.defaults();
        }
        this.retryPolicy = castOptions;
        this.ready = other.ready;
        this.tagFilter = other.tagFilter;
        this.maxLines = other.maxLines;
        this.logLevel = other.logLevel;
        this.legacyMode = other.legacyMode;
        this.muted = other.muted;
        this.verbose = other.verbose;
        this.trackEvents = other.trackEvents;
        this.persistent = other.persistent;
        this.pauseOnBackground = other.pauseOnBackground;
        this.availableByDefault = other.availableByDefault;
        this.cacheEnabled = other.cacheEnabled;
        this.speedWindowMs = other.speedWindowMs;
        int n = other.pollCount;
        if (n == 0) {
            n = 1;
        }
        this.pollCount = n;
        AppBuildInfo appBuildInfo = other.mediaPolicy;
        if (appBuildInfo == null) {
            appBuildInfo = AppBuildInfo.empty();
        }
        this.mediaPolicy = appBuildInfo;
        SourceOptions sourceOptions = other.transport;
        if (sourceOptions == null) {
            sourceOptions = SourceOptions.DISABLED;
        }
        this.transport = sourceOptions;
        CodeSource codeSource = other.streamType;
        if (codeSource == null) {
            codeSource = CodeSource.STUB;
        }
        this.streamType = codeSource;
        StubCastHost stubCastHost = other.protocol;
        if (stubCastHost == null) {
            stubCastHost = StubCastHost.DISABLED;
        }
        this.protocol = stubCastHost;
        PlaybackListener playbackListener = other.renderOptions;
        if (playbackListener == null) {
            playbackListener = PlaybackListener.DEFAULT;
        }
        this.renderOptions = playbackListener;
    }

    /**
     * Null or blank names are ignored, so the previous name stays; other names are stored trimmed,
     * so "  Living Room " becomes "Living Room".
     */
    public void setName(String string) {
        if (string != null && string.trim().length() > 0) {
            this.name = string.trim();
        }
    }

    public SessionConfig copy() {
        // Starting from a default instance means a blank name keeps "Cast Receiver".
        SessionConfig sessionConfig = new SessionConfig();
        sessionConfig.setName(this.name);
        String string = this.label;
        if (string == null) {
            string = "";
        }
        sessionConfig.label = string.trim();
        sessionConfig.scanLimit = this.scanLimit;
        int n = this.concurrency;
        if (n == 0) {
            n = 1;
        }
        sessionConfig.concurrency = n;
        sessionConfig.autoStart = this.autoStart;
        sessionConfig.keepAlive = this.keepAlive;
        CastOptions castOptions = this.retryPolicy;
        if (castOptions == null) {
            castOptions = CastOptions.defaults();
        }
        sessionConfig.retryPolicy = castOptions;
        sessionConfig.ready = this.ready;
        string = this.tagFilter;
        string = string == null ? "" : string.trim();
        sessionConfig.tagFilter = string;
        // maxLines is checked before speedWindowMs, so when both are out of range the maxLines
        // message is the one thrown.
        if (this.maxLines >= 100 && this.maxLines <= 10000) {
            sessionConfig.maxLines = this.maxLines;
            sessionConfig.logLevel = this.logLevel;
            sessionConfig.legacyMode = this.legacyMode;
            sessionConfig.muted = this.muted;
            sessionConfig.verbose = this.verbose;
            sessionConfig.trackEvents = this.trackEvents;
            sessionConfig.persistent = this.persistent;
            sessionConfig.pauseOnBackground = this.pauseOnBackground;
            sessionConfig.availableByDefault = this.availableByDefault;
            sessionConfig.cacheEnabled = this.cacheEnabled;
            long l = this.speedWindowMs;
            if (l >= 0L && l <= 300000L) {
                sessionConfig.speedWindowMs = this.speedWindowMs;
                n = this.pollCount;
                if (n == 0) {
                    n = 1;
                }
                sessionConfig.pollCount = n;
                AppBuildInfo appBuildInfo = this.mediaPolicy;
                if (appBuildInfo == null) {
                    appBuildInfo = AppBuildInfo.empty();
                }
                sessionConfig.mediaPolicy = appBuildInfo;
                SourceOptions sourceOptions = this.transport;
                if (sourceOptions == null) {
                    sourceOptions = SourceOptions.DISABLED;
                }
                sessionConfig.transport = sourceOptions;
                CodeSource codeSource = this.streamType;
                if (codeSource == null) {
                    codeSource = CodeSource.STUB;
                }
                sessionConfig.streamType = codeSource;
                StubCastHost stubCastHost = this.protocol;
                if (stubCastHost == null) {
                    stubCastHost = StubCastHost.DISABLED;
                }
                sessionConfig.protocol = stubCastHost;
                PlaybackListener playbackListener = this.renderOptions;
                if (playbackListener == null) {
                    playbackListener = PlaybackListener.DEFAULT;
                }
                sessionConfig.renderOptions = playbackListener;
                return sessionConfig;
            }
            throw new IllegalArgumentException("DLNA speed continuity window must be in range 0..300000 ms.");
        }
        throw new IllegalArgumentException("Remote diagnostics max lines must be in range 100..10000.");
    }

    /**
     * Renames fields on the way: concurrency becomes bufferCount, keepAlive becomes autoStart,
     * ready becomes verbose, label becomes the session id, tagFilter becomes label, and
     * cacheEnabled becomes diagnosticsEnabled. Fields such as autoStart, streamType, protocol and
     * pollCount are not carried over.
     */
    public ReceiverSettings build() {
        ReceiverSettings receiverSettings = new ReceiverSettings();
        receiverSettings.setDeviceName(this.name);
        receiverSettings.setSessionId(this.label);
        receiverSettings.retryCount = this.scanLimit;
        int n = this.concurrency;
        if (n == 0) {
            n = 1;
        }
        receiverSettings.bufferCount = n;
        receiverSettings.autoStart = this.keepAlive;
        CastOptions castOptions = this.retryPolicy;
        if (castOptions == null) {
            castOptions = CastOptions.defaults();
        }
        receiverSettings.retryPolicy = castOptions;
        receiverSettings.verbose = this.ready;
        String string = this.tagFilter;
        if (string == null) {
            string = "";
        }
        receiverSettings.label = string.trim();
        int n2 = this.maxLines;
        // The check runs after the earlier fields are set, but throwing discards the partly filled
        // settings.
        if (n2 < 100 || n2 > 10000) {
            throw new IllegalArgumentException("Remote diagnostics max lines must be in range 100..10000.");
        }
        receiverSettings.maxLines = n2;
        receiverSettings.diagnosticsEnabled = this.cacheEnabled;
        long l = this.speedWindowMs;
        if (l >= 0L && l <= 300000L) {
            receiverSettings.speedWindowMs = this.speedWindowMs;
            AppBuildInfo appBuildInfo = this.mediaPolicy;
            if (appBuildInfo == null) {
                appBuildInfo = AppBuildInfo.empty();
            }
            receiverSettings.mediaOptions = appBuildInfo;
            SourceOptions sourceOptions = this.transport;
            if (sourceOptions == null) {
                sourceOptions = SourceOptions.DISABLED;
            }
            receiverSettings.playerOptions = sourceOptions;
            PlaybackListener playbackListener = this.renderOptions;
            if (playbackListener == null) {
                playbackListener = PlaybackListener.DEFAULT;
            }
            receiverSettings.streamOptions = playbackListener;
            // The result is the settings passed through the ReceiverSettings constructor that
            // takes another ReceiverSettings.
            return new ReceiverSettings(receiverSettings);
        }
        throw new IllegalArgumentException("DLNA speed continuity window must be in range 0..300000 ms.");
    }
}
