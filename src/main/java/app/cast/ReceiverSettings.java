/*
 * Holds the receiver's user-facing settings and their defaults. The copy constructor duplicates
 * fields as they are, replacing only null option objects with defaults. copy() re-applies the
 * setters' normalization and enforces ranges, throwing IllegalArgumentException when a limit is
 * out of range.
 */
package app.cast;

import app.capability.SourceOptions;
import com.pelvilia.receiver.player.rtspnative.PlaybackListener;
import app.options.CastOptions;

import java.util.Locale;
import java.util.UUID;

public final class ReceiverSettings {
    public String deviceName;
    public String sessionId;
    public boolean autoStart;
    public CastOptions retryPolicy;
    public String label;
    public int maxLines;
    public long speedWindowMs;
    public int bufferCount;
    public AppBuildInfo mediaOptions;
    public SourceOptions playerOptions;
    public PlaybackListener streamOptions;
    public boolean verbose;
    public int retryCount;
    public boolean diagnosticsEnabled;

    /**
     * Unlike copy(), this performs no range checks, and a blank deviceName or an unnormalized
     * sessionId is carried over unchanged.
     */
    public ReceiverSettings(ReceiverSettings other) {
        this.deviceName = other.deviceName;
        this.sessionId = other.sessionId;
        this.autoStart = other.autoStart;
        this.retryPolicy = other.retryPolicy == null ? CastOptions.defaults() : other.retryPolicy;
        this.verbose = other.verbose;
        this.label = other.label;
        this.maxLines = other.maxLines;
        this.retryCount = other.retryCount;
        this.diagnosticsEnabled = other.diagnosticsEnabled;
        this.speedWindowMs = other.speedWindowMs;
        this.bufferCount = other.bufferCount;
        this.mediaOptions = other.mediaOptions == null ? AppBuildInfo.empty() : other.mediaOptions;
        this.playerOptions = other.playerOptions == null ? SourceOptions.DISABLED : other.playerOptions;
        this.streamOptions = other.streamOptions == null ? PlaybackListener.DEFAULT : other.streamOptions;
    }

    public ReceiverSettings() {
        this.deviceName = "Cast Receiver";
        this.sessionId = "";
        this.autoStart = true;
        this.retryPolicy = CastOptions.defaults();
        this.label = "";
        // The defaults fall inside the ranges copy() enforces: 2000 is within 100..10000 and 60000
        // is within 0..300000.
        this.maxLines = 2000;
        this.speedWindowMs = 60000L;
        this.bufferCount = 1;
        this.mediaOptions = AppBuildInfo.empty();
        this.playerOptions = SourceOptions.DISABLED;
        this.streamOptions = PlaybackListener.DEFAULT;
    }

    /**
     * Null or blank input leaves the current name in place; otherwise the name is stored trimmed,
     * so "  Den  " becomes "Den".
     */
    public void setDeviceName(String deviceName) {
        if (deviceName == null) {
            return;
        }
        String trimmed = deviceName.trim();
        if (trimmed.length() <= 0) {
            return;
        }
        this.deviceName = trimmed;
    }

    /**
     * An optional "uuid:" prefix in any case is removed and the rest is parsed with
     * UUID.fromString, which throws IllegalArgumentException on malformed input. The canonical
     * lower-case form is stored, so " UUID:123E4567-E89B-12D3-A456-426614174000" becomes
     * "123e4567-e89b-12d3-a456-426614174000"; null or blank stores "".
     */
    public void setSessionId(String sessionId) {
        String normalized = "";
        if (sessionId != null) {
            String trimmed = sessionId.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("uuid:")) {
                trimmed = trimmed.substring("uuid:".length()).trim();
            }
            if (!trimmed.isEmpty()) {
                normalized = UUID.fromString(trimmed).toString();
            }
        }
        this.sessionId = normalized;
    }

    public ReceiverSettings copy() {
        ReceiverSettings copy = new ReceiverSettings();
        // Because this goes through the setters, a blank name keeps the default and a malformed
        // session id throws here.
        copy.setDeviceName(this.deviceName);
        copy.setSessionId(this.sessionId);
        copy.autoStart = this.autoStart;
        copy.retryPolicy = this.retryPolicy != null ? this.retryPolicy : CastOptions.defaults();
        copy.verbose = this.verbose;
        copy.label = this.label != null ? this.label.trim() : "";
        // maxLines is checked first, so when both it and speedWindowMs are out of range, the
        // max-lines message is the one thrown.
        if (this.maxLines >= 100 && this.maxLines <= 10000) {
            copy.maxLines = this.maxLines;
            copy.retryCount = this.retryCount;
            copy.diagnosticsEnabled = this.diagnosticsEnabled;
            if (this.speedWindowMs < 0 || this.speedWindowMs > 300000L) {
                throw new IllegalArgumentException("DLNA speed continuity window must be in range 0..300000 ms.");
            }
            copy.speedWindowMs = this.speedWindowMs;
            // A bufferCount of 0 becomes 1; all other values, including negative ones, are copied
            // as they are.
            copy.bufferCount = this.bufferCount == 0 ? 1 : this.bufferCount;
            copy.mediaOptions = this.mediaOptions != null ? this.mediaOptions : AppBuildInfo.empty();
            copy.playerOptions = this.playerOptions != null ? this.playerOptions : SourceOptions.DISABLED;
            copy.streamOptions = this.streamOptions != null ? this.streamOptions : PlaybackListener.DEFAULT;
            return copy;
        }
        throw new IllegalArgumentException("Remote diagnostics max lines must be in range 100..10000.");
    }
}
