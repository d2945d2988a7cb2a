/*
 * Contract for a pluggable service module: identity and protocol version, capability info,
 * media-kind and admission checks, channel start, adapter creation, and hooks for confirmation
 * buttons, user notices and generation start. DEFAULTS holds one shared AbsentWebPageModule
 * instance.
 */
package app.capability;

public interface ServiceModule {
    AbsentWebPageModule DEFAULTS = new AbsentWebPageModule();

    String moduleId();

    int protocolVersion();

    CapabilityInfo capability();

    boolean supportsMediaKind(String str);

    String resourceAdmissionReason();

    void onRejected(String str);

    String startChannel(TrackInfo trackInfo, MediaSource2 mediaSource2, SessionFlags iosUsbDevices);

    PlayerAdapter createAdapter();

    boolean controlAvailable();

    String admissionReason(String str);

    void setConfirmationButtons(ConfirmationButtons confirmationButtons);

    void setUserNoticeSink(UserNoticeSink userNoticeSink);

    void onServiceGenerationStarted();
}
