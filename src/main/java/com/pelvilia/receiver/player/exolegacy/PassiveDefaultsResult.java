package com.pelvilia.receiver.player.exolegacy;

/** Which passive RTSP defaults took effect on a media source factory (see LegacyMediaUtils.configureRtspSource). */
public final class PassiveDefaultsResult {
    public final boolean diagnosticsNull;
    public final boolean feedbackNull;
    public final boolean feedbackDefault;
    public final boolean recoveryDisabled;
    public final boolean packetDiagnosticsDisabled;

    public PassiveDefaultsResult(boolean diagnosticsNull, boolean feedbackNull, boolean feedbackDefault,
            boolean recoveryDisabled, boolean packetDiagnosticsDisabled) {
        this.diagnosticsNull = diagnosticsNull;
        this.feedbackNull = feedbackNull;
        this.feedbackDefault = feedbackDefault;
        this.recoveryDisabled = recoveryDisabled;
        this.packetDiagnosticsDisabled = packetDiagnosticsDisabled;
    }
}
