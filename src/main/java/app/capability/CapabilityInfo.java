package app.capability;

/** Neutral capability snapshot exposed by a service module. */
public final class CapabilityInfo {
  public final boolean available;
  public final String statusJson;

  /**
   * Both values are stored as given, with no null check or JSON parsing.
   */
  public CapabilityInfo(boolean available, String statusJson) {
    this.available = available;
    this.statusJson = statusJson;
  }
}
