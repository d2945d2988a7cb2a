/*
 * Stands in for the web page service module. It reports the "webPage" module id and media kind but
 * refuses all work: channel start and admission checks return "unsupported", control and
 * capability are reported unavailable with a moduleMissing status, every sink, callback and button
 * setter ignores its argument, and createAdapter throws.
 */
package app.capability;

/** Service module used when the web page module is absent. */
public final class AbsentWebPageModule implements ServiceModule {
  @Override public String moduleId() {
    return "webPage";
  }

  @Override public int protocolVersion() {
    return 1;
  }

  @Override public boolean supportsMediaKind(String mediaKind) {
    return "webPage".equals(mediaKind);
  }

  @Override public String startChannel(TrackInfo request, MediaSource2 source, SessionFlags lifecycle) {
    return "unsupported";
  }

  @Override public boolean controlAvailable() {
    return false;
  }

  @Override public void setUserNoticeSink(UserNoticeSink sink) {
  }

  @Override public void onRejected(String reason) {
  }

  @Override public void setConfirmationButtons(ConfirmationButtons buttons) {
  }

  @Override public CapabilityInfo capability() {
    return new CapabilityInfo(false,
        "{\"state\":\"unsupported\",\"reason\":\"moduleMissing\"}");
  }

  @Override public String admissionReason(String mediaKind) {
    return "unsupported";
  }

  @Override public String resourceAdmissionReason() {
    return "unsupported";
  }

  @Override public void onServiceGenerationStarted() {
  }

  @Override public PlayerAdapter createAdapter() {
    // Throws on every call. capability() and controlAvailable() both report false, which gives
    // callers a check to make before reaching this.
    throw new IllegalStateException("Web page module is absent");
  }
}
