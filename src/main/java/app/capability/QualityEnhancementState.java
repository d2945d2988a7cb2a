package app.capability;

/** Immutable quality enhancement state. */
public final class QualityEnhancementState {
  public static final QualityEnhancementState DISABLED = new QualityEnhancementState("disabled", false, false);

  public final boolean enabled;
  public final boolean eligible;
  public final String reason;

  public QualityEnhancementState(/** Stable reason key. */ String state,
      /** Enablement flag. */ boolean value,
      /** Eligibility flag. */ boolean ready) {
    this.enabled = value;
    this.eligible = ready;
    // state must be non-null. An empty state becomes "unknown".
    this.reason = state.length() == 0 ? "unknown" : state;
  }

  /** Builds a state diagnostic fragment. */
  public String describe() {
    // For DISABLED this reads "qualityEnhancement enabled=false eligible=false reason=disabled".
    return "qualityEnhancement enabled=" + enabled + " eligible=" + eligible + " reason=" + reason;
  }
}
