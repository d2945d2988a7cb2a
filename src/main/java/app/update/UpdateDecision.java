/*
 * Decides from an update manifest whether an update exists and how urgent it is, using status 1
 * for none, 2 for optional and 3 for forced, and separately whether the legal terms need
 * re-consent.
 */
package app.update;

public final class UpdateDecision {
    public final int status;
    public final boolean hasUpdate;
    public final boolean reconsentRequired;
    public final String reason;

    public UpdateDecision(int status, boolean hasUpdate, boolean reconsentRequired, String reason) {
        this.status = status;
        this.hasUpdate = hasUpdate;
        this.reconsentRequired = reconsentRequired;
        this.reason = reason;
    }

    public static UpdateDecision decide(AppUpdateManifest manifest, int currentVersionCode, String acceptedRevision) {
        int status;
        if (manifest == null) {
            return new UpdateDecision(1, false, false, "no_manifest");
        }
        boolean hasNewVersion = manifest.versionCode > currentVersionCode;
        // Re-consent also needs requireReconsent and a non-empty required revision, which must be
        // non-null; two ISO dates compare as strings, which orders them by date.
        String requiredRevision = manifest.legalRevision;
        // Without comparable dates, re-consent is required whenever the manifest asks for it
        boolean reconsent = manifest.requireReconsent && requiredRevision.length() > 0
            && (LegalUrls.isIsoDate(acceptedRevision) && LegalUrls.isIsoDate(requiredRevision) ? acceptedRevision.compareTo(requiredRevision) < 0 : true);
        if (!hasNewVersion) {
            // Without a newer versionCode the status is 1, and the reason favours re-consent over
            // no_new_version.
            return new UpdateDecision(1, false, reconsent, reconsent ? "legal_reconsent_required" : "no_new_version");
        }
        // Checks run in order, and a zero threshold is skipped: current 100 against minimum 110
        // gives status 3 below_min_supported_version before the force-below and policy checks are
        // reached.
        if (manifest.minimumSupportedVersionCode > 0 && currentVersionCode < manifest.minimumSupportedVersionCode) {
            String reason = "below_min_supported_version";
            status = 3;
            return new UpdateDecision(status, true, reconsent, reason);
        }
        if (manifest.forceBelowVersionCode > 0 && currentVersionCode < manifest.forceBelowVersionCode) {
            String reason2 = "below_force_version";
            status = 3;
            return new UpdateDecision(status, true, reconsent, reason2);
        }
        // A force value in either upgradeMode or criticality makes the update forced; otherwise it
        // is optional.
        if (!AppUpdateManifest.isForceUpdate(manifest.upgradeMode) && !AppUpdateManifest.isForceUpdate(manifest.criticality)) {
            String reason2 = "new_version";
            status = 2;
            return new UpdateDecision(status, true, reconsent, reason2);
        }
        String reason2 = "policy_required";
        status = 3;

        return new UpdateDecision(status, true, reconsent, reason2);
    }

    public boolean isForced() {
        return status == 3;
    }
}
