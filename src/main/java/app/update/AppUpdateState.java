package app.update;

/** One reading of the update record: the target version and whether it was installed. */
public final class AppUpdateState {
    public final LinkState transaction;
    public final int targetVersionCode;

    public AppUpdateState(LinkState transaction) {
        this.transaction = transaction;
        this.targetVersionCode = transaction.ttlSeconds;
    }

    /** Status 7 marks an update installed for its target version. */
    public boolean isFinished() {
        return transaction.status == 7;
    }

    public boolean isInstalledVersion(int versionCode) {
        return transaction.matchesOfficialCode(versionCode);
    }

    /** The install attempt is still the one the record is waiting for. */
    public boolean isCurrentAttempt(String attemptId) {
        return transaction.matchesPayloadKey(attemptId);
    }
}
