package app.update;

/** The install-source settings of one system build, kept in the settings store under key. */
public final class UpdateInstallSettings {
    public final LegalAcceptanceStore store;
    public final String key;

    public UpdateInstallSettings(LegalAcceptanceStore store, String key) {
        this.store = store;
        this.key = key;
    }
}
