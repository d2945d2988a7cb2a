/*
 * Records and checks the user's acceptance of the legal documents in a private SharedPreferences
 * file, and also keeps several receiver settings and update bookkeeping there. An acceptance
 * counts only when a set of product-scoped preference keys agrees with a 64-character SHA-256 hex
 * evidence file under the app's files directory. If a files directory exists and LegalManager
 * reports itself available, state comes from the manager's loaded session; otherwise it is
 * computed from stored keys and any cached update manifest. Writing is two-phase:
 * persistAcceptance stores the metadata and a temporary evidence file, finalizeAcceptance renames
 * it into place and stamps the time, and withdrawAcceptance rolls back a stamped attempt.
 * Multi-key reads, migrations and saves synchronize on prefsLock so they do not interleave.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.cast.dispatch.CanvasState;
import app.castplayer.NetworkMonitor;
import app.legal.HandshakeRequest;
import app.legal.LegalCache;
import app.meta.AppInfo;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import receiver.support.ReceiverSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds one SafePreferences wrapper and the files directory; the locks and key lists are static,
 * so every instance in the process shares them.
 */
public final class LegalAcceptanceStore {

    /**
     * Reads go through this wrapper, and snapshot() returns the whole map; writes go through
     * delegate.edit(). A failing snapshot() is caught in preferencesAvailable and
     * isStoredSchemaValid.
     */
    public final SafePreferences prefs;
    /**
     * App-private files directory. Most evidence methods return false when it is null, and
     * hasValidAcceptance, currentLegalState and loadLegalState then skip the manager path.
     */
    public final File filesDir;
    /** This store, read as the holder of prefs by the publish-mode switch. */
    public final LegalAcceptanceStore prefsHolder = this;
    /**
     * While true, isWithdrawn reports true whatever the stored flag says. finalizeAcceptance and
     * saveAcceptance set it back to false after a successful write.
     */
    public volatile boolean legalStateKnown;

    /**
     * Uses the application context for both the preferences and the files directory, so the store
     * never keeps a shorter-lived context alive.
     */
    public LegalAcceptanceStore(Context context) {
        SharedPreferences frameworkPrefs = context.getApplicationContext()
            .getSharedPreferences("labi_receiver_app", Context.MODE_PRIVATE);
        File dir = context.getApplicationContext().getFilesDir();
        // Fails construction instead of leaving a store whose every read would fail later.
        if (frameworkPrefs == null) {
            throw new IllegalArgumentException("SharedPreferences are required.");
        }
        this.prefs = new SafePreferences(frameworkPrefs);
        this.filesDir = dir;
    }

    public static final Object stateLock = new Object();
    /**
     * Guards sequences that read or migrate several acceptance keys at once, so a save cannot land
     * between those reads.
     */
    public static final Object prefsLock = new Object();
    /**
     * Base names of the 13 acceptance fields. isStoredSchemaValid type-checks their
     * product-scoped, app-scoped and bare forms, and filterAcceptanceKeys copies only the
     * product-scoped ones. accepted_at is a Long, accepted_app_version_code an Integer, and the
     * rest Strings.
     */
    public static final String[] ACCEPTANCE_KEYS = {
        "accepted_legal_revision", "accepted_at", "accepted_app_version_code",
        "accepted_locale", "accepted_app_id", "accepted_product_domain",
        "accepted_platform", "accepted_channel", "accepted_legal_content_hash",
        "accepted_user_agreement_url", "accepted_privacy_policy_url",
        "accepted_user_agreement_sha256", "accepted_privacy_policy_sha256"
    };

    public boolean isWithdrawn() {
        // Either the in-memory flag or the persisted "legal_withdrawn" boolean is enough to count
        // as withdrawn.
        return legalStateKnown || prefs.getBoolean("legal_withdrawn", false);
    }

    public boolean isBootAutostartEnabled() {
        // Defaults to on for API 28 and lower and to off from API 29, unless the user has stored a
        // choice.
        boolean defaultValue = Build.VERSION.SDK_INT <= 28;
        return prefs.getBoolean("boot_autostart_enabled", defaultValue);
    }

    public EndAction videoEndBehavior() {
        // Any stored value other than "exit" or "stay", including a missing one, gives AUTO.
        String value = prefs.getString("video_end_behavior", "auto");
        if ("exit".equals(value)) return EndAction.EXIT;
        if ("stay".equals(value)) return EndAction.STAY;
        return EndAction.AUTO;
    }

    public boolean isVideoQualityEnhancementEnabled() {
        return prefs.getBoolean("video_quality_enhancement_enabled", false);
    }

    public PlayerType preferredPlayerRoute() {
        // Only the exact string "system" selects SYSTEM; anything else, including absence, gives
        // EXO.
        String value = prefs.getString("preferred_player_route", "exo");
        if ("system".equals(value)) return PlayerType.SYSTEM;
        return PlayerType.EXO;
    }

    public PublishMode lanSearchMode() {
        // Only "disallow" turns publishing off; a missing or unknown value allows it.
        String value = prefs.getString("lan_search_mode", "allow");
        if ("disallow".equals(value)) return PublishMode.DISALLOW;
        return PublishMode.ALLOW;
    }

    /**
     * Returns the latest revision among the built-in LegalUrls.releaseDate, the product-scoped,
     * app-scoped and bare stored revisions, and the cached manifest's legalRevision. A wrongly
     * typed or malformed value throws IllegalStateException instead of being skipped. Revisions
     * are yyyy-MM-dd strings, and for that fixed-width digit shape compareTo orders them by
     * calendar.
     */
    public String requiredLegalRevision() {
        synchronized (prefsLock) {
            HashMap<String, Object> snapshot = prefs.snapshot();
            String required = LegalUrls.releaseDate;
            String[] candidates = {
                productScopedKey("accepted_legal_revision"),
                appScopedKey("accepted_legal_revision"),
                "accepted_legal_revision"
            };
            for (String key : candidates) {
                // A stored revision of the wrong type means the evidence cannot be trusted to be
                // read, so this throws rather than reading it as empty.
                if (snapshot.containsKey(key) && !(snapshot.get(key) instanceof String)) {
                    throw new IllegalStateException("legal revision evidence is unreadable");
                }
                String value = getStringOrEmpty(snapshot, key);
                // An empty value counts as absent; any other value must have the date shape, so a
                // half-written or foreign value stops the check.
                if (!value.isEmpty() && !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                    throw new IllegalStateException("legal revision evidence is invalid");
                }
                if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                    && value.compareTo(required) > 0) {
                    required = value;
                }
            }
            String manifestKey = appScopedKey("update_manifest_json");
            // The manifest key follows the same rule: present but not a String throws.
            if (snapshot.containsKey(manifestKey) && !(snapshot.get(manifestKey) instanceof String)) {
                throw new IllegalStateException("legal requirement evidence is unreadable");
            }
            String manifestJson = getStringOrEmpty(snapshot, manifestKey);
            if (!manifestJson.isEmpty()) {
                try {
                    // The manifest is parsed against the current platform and channel. A parse
                    // failure is rethrown as IllegalStateException here, whereas loadLegalState
                    // treats it as absent.
                    AppUpdateManifest manifest = AppUpdateManifest.parse(
                        manifestJson,
                        ReceiverEnvironment.platform(),
                        ReceiverEnvironment.analyticsChannelId()
                    );
                    // The manifest's revision is compared without the date-shape check that the
                    // stored keys get.
                    if (manifest.legalRevision.compareTo(required) > 0) required = manifest.legalRevision;
                } catch (RuntimeException error) {
                    throw new IllegalStateException("legal requirement evidence is invalid", error);
                }
            }
            return required;
        }
    }

    /**
     * Order matters: withdrawal wins, then the manager path; otherwise the stored keys must pass
     * the schema check and be migrated before the accepted revision is read. With no manager, any
     * ISO-date revision counts, including one seeded from the legacy boolean.
     */
    public boolean hasValidAcceptance() {
        if (isWithdrawn()) return false;
        if (filesDir != null && LegalManager.isAvailable()) {
            return currentLegalState().isAccepted();
        }
        if (!isStoredSchemaValid()) return false;
        ensureMigrated();
        return LegalUrls.isIsoDate(acceptedRevision());
    }

    public HandshakeRequest currentLegalState() {
        if (filesDir != null && LegalManager.isAvailable()) {
            // Reads the static manager and its session once each, so one null check covers both.
            Coordinator manager = LegalManager.manager;
            ConsentSession loaded = manager == null ? null : manager.session;
            // Keeps the session only if it is accepted or already in the default locale; anything
            // else is reported as if nothing were loaded.
            if (loaded == null || (!loaded.accepted && !loaded.locale.equals(LegalUrls.defaultLocale()))) {
                loaded = null;
            }
            return buildAcceptanceState(loaded);
        }
        // Unreadable stored types report status 1 with source 1, a zero time and empty strings
        // instead of throwing.
        if (!isStoredSchemaValid()) return new HandshakeRequest(1, 1, 0L, "", "");
        return loadLegalState(LegalUrls.defaultLocale()).session;
    }

    /**
     * Maps a possibly-null session to a HandshakeRequest. Status is 1 when there are no usable
     * documents, 3 when accepted, 4 when reacceptance is due and 2 otherwise or when withdrawn.
     * Source is 1, 3 or 2 depending on the document cache's state.
     */
    public HandshakeRequest buildAcceptanceState(ConsentSession context) {
        // && binds tighter than ||, so this reads (context accepted) OR (stored schema valid); an
        // accepted session skips the schema check.
        boolean evidenceReadable = context != null && context.accepted || isStoredSchemaValid();
        // cache is non-null only when context is, so the branches below can read context fields
        // whenever cache is non-null.
        NetworkMonitor cache = context == null ? null : context.cache;
        String revision = prefs.getString(productScopedKey("accepted_legal_revision"), "");
        prefs.getString(productScopedKey("accepted_legal_content_hash"), "");
        String legalRevision = context == null ? "" : context.legalRevision;
        // The content hash is taken from the card that OverlayCard.fromPayload builds from the
        // cache with version 0 and time 0, the same card that the digest checks hash.
        String contentHash = cache != null
            ? (String) OverlayCard.fromPayload(cache, 0, 0L).backgroundColor
            : "";
        int status;
        if (!isWithdrawn()) {
            if (cache == null || context.failed) {
                status = 1;
            } else if (context.accepted) {
                status = 3;
            } else if (evidenceReadable && (context.reacceptanceRequired
                || revision.length() > 0
                    && !prefs.contains("product_legal_source_seen")
                    && !prefs.contains(productScopedKey("accepted_user_agreement_sha256"))
                    && !prefs.contains(productScopedKey("accepted_privacy_policy_sha256")))) {
                status = 4;
            } else {
                status = 2;
            }
        } else {
            status = 2;
        }
        int source;
        // Cache state 3 gives source 1 and state 1 gives source 3; no cache or any other state
        // gives source 2.
        if (cache != null && cache.state == 3) {
            source = 1;
        } else if (cache != null && cache.state == 1) {
            source = 3;
        } else {
            source = 2;
        }
        return new HandshakeRequest(
            status,
            source,
            source == 1 ? 0L : System.currentTimeMillis(),
            legalRevision,
            contentHash
        );
    }

    public String acceptedRevision() {
        // Migrates first, so legacy app-scoped or bare keys are copied into the product-scoped key
        // before it is read.
        ensureMigrated();
        String revision = productScopedKey("accepted_legal_revision");
        return prefs.getString(revision, "");
    }

    /**
     * The legal documents the legal manager holds for the locale, in value; value is null while
     * none are loaded for it (or without the legal manager).
     */
    public app.playback.ResultHolder lookup(String locale) {
        Coordinator manager = LegalManager.manager;
        ConsentSession session = manager == null ? null : manager.session;
        return new app.playback.ResultHolder(session != null && session.locale.equals(locale) ? session.cache : null);
    }

    public UpdateRequest loadLegalState(String locale) {
        // Manager path: asks the manager to load the locale, then snapshots whatever session it
        // holds afterwards; with no manager the snapshot is built from null.
        if (filesDir != null && LegalManager.isAvailable()) {
            Coordinator manager = LegalManager.manager;
            if (manager != null) {
                manager.load(locale, null);
                return loadLegalSnapshot(manager.session);
            }
            return loadLegalSnapshot(null);
        }
        // Unreadable stored types give status 1 with the locale's default card, plus the
        // acceptance keys as they stand, so a later write can still detect changes.
        if (!isStoredSchemaValid()) {
            return new UpdateRequest(
                OverlayCard.create(locale),
                new HandshakeRequest(1, 1, 0L, "", ""),
                locale,
                filterAcceptanceKeys(prefs.snapshot())
            );
        }
        HashMap<String, Object> preferences;
        // Migration and the copy happen under one lock, so every read below sees one consistent
        // set of migrated keys.
        synchronized (prefsLock) {
            ensureMigrated();
            preferences = new HashMap<>(prefs.snapshot());
        }
        String manifestJson = getStringOrEmpty(preferences, appScopedKey("update_manifest_json"));
        AppUpdateManifest manifest = null;
        // Unlike requiredLegalRevision, a manifest that fails to parse is silently dropped here
        // and the state falls back to the built-in baseline.
        if (manifestJson.length() > 0) {
            try {
                manifest = AppUpdateManifest.parse(manifestJson, ReceiverEnvironment.platform(), ReceiverEnvironment.analyticsChannelId());
            } catch (RuntimeException ignored) {
                // an unparsable manifest is treated as absent
            }
        }
        // A withdrawn store reads as having no accepted revision, which forces status 2 below.
        String revision = isWithdrawn()
            ? "" : getStringOrEmpty(preferences, productScopedKey("accepted_legal_revision"));
        String contentHash = getStringOrEmpty(preferences, productScopedKey("accepted_legal_content_hash"));
        String publicRequired = LegalUrls.releaseDate;
        String requiredRevision = manifest == null ? "" : manifest.legalRevision;
        String requiredHash = manifest == null ? "" : manifest.legalContentHash;
        boolean valid = manifest != null && manifest.requireReconsent;
        boolean hasManifest = manifest != null;
        long observedAt = System.currentTimeMillis();
        // All revisions pass through ReceiverSupport.normalize before the date-shape checks and
        // comparisons.
        String acceptedRevision = ReceiverSupport.normalize(revision);
        String boundedPublic = ReceiverSupport.normalize(publicRequired);
        String boundedRequired = ReceiverSupport.normalize(requiredRevision);
        // The manifest binds only if its revision is a date and is not older than the built-in
        // baseline, or the baseline itself is not a date; an older manifest cannot lower the
        // requirement.
        boolean boundedManifest = hasManifest
            && LegalUrls.isIsoDate(boundedRequired)
            && (!LegalUrls.isIsoDate(boundedPublic)
                || boundedRequired.compareTo(boundedPublic) >= 0);
        String minimum = boundedManifest ? boundedRequired : "";
        String publicRevision = LegalUrls.isIsoDate(boundedPublic) ? boundedPublic : "";
        // Raises the public revision to the manifest minimum. With a bound manifest M and a date
        // baseline B ≤ M, publicRevision becomes M; with a non-date baseline it goes from "" to M;
        // unbound, it is compared with "" and never changes.
        if (publicRevision.compareTo(boundedManifest ? minimum : "") < 0) {
            publicRevision = boundedManifest ? minimum : "";
        }
        String hash = boundedManifest ? ReceiverSupport.normalize(requiredHash) : "";
        // Hash mismatches and manifest-minimum checks apply only when the bound manifest also asks
        // for reconsent.
        boolean hashBound = boundedManifest && valid;
        // Status 2 when no date revision is accepted. Status 4 when the accepted revision is older
        // than the baseline, older than a hash-bound manifest's revision, or equal to it while
        // both hashes are non-empty and differ ignoring case. Otherwise status 3.
        int status = !LegalUrls.isIsoDate(acceptedRevision) ? 2
            : (LegalUrls.isIsoDate(boundedPublic) && acceptedRevision.compareTo(boundedPublic) < 0)
            || (hashBound && acceptedRevision.compareTo(boundedRequired) < 0)
            || (hashBound && acceptedRevision.equals(boundedRequired)
                && !hash.isEmpty() && !ReceiverSupport.normalize(contentHash).isEmpty()
                && !hash.equalsIgnoreCase(ReceiverSupport.normalize(contentHash)))
            ? 4 : 3;
        HandshakeRequest session = new HandshakeRequest(
            status,
            boundedManifest ? 2 : 1,
            observedAt,
            publicRevision,
            hash
        );
        OverlayCard manifestCard;
        // Source 2 is chosen only when boundedManifest holds, which needs a manifest, so the throw
        // below guards an inconsistent state, not a normal path.
        if (session.source == 2) {
            if (manifest == null) {
                throw new IllegalArgumentException("manifest required");
            }
            // Builds the card straight from the manifest fields, with acceptance time 0 and
            // version 0.
            manifestCard = new OverlayCard(
                manifest.appId,
                manifest.productDomain,
                manifest.platform,
                manifest.channelId,
                manifest.legalRevision,
                0L,
                0,
                manifest.legalContentHash,
                manifest.userAgreementUrl,
                manifest.privacyPolicyUrl
            );
        } else {
            manifestCard = OverlayCard.create(locale);
        }
        return new UpdateRequest(
            manifestCard,
            session,
            locale,
            filterAcceptanceKeys(preferences)
        );
    }

    /**
     * Builds the request from a manager session: the state from buildAcceptanceState, the card
     * from the cache unless there is none or the load failed, and the locale and generation from
     * the session or their defaults.
     */
    public UpdateRequest loadLegalSnapshot(ConsentSession context) {
        HandshakeRequest state = buildAcceptanceState(context);
        // A failed load is treated like no cache, so the card falls back to OverlayCard.create for
        // the locale.
        NetworkMonitor cache = context == null || context.failed ? null : context.cache;
        OverlayCard card = cache == null
            ? OverlayCard.create(context == null ? LegalUrls.defaultLocale() : context.locale)
            : OverlayCard.fromPayload(cache, 0, 0L);
        return new UpdateRequest(
            card,
            state,
            context == null ? LegalUrls.defaultLocale() : context.locale,
            filterAcceptanceKeys(prefs.snapshot()),
            cache,
            context == null ? 0L : context.generation,
            true
        );
    }

    /**
     * Single-phase acceptance. It refuses a request flagged async, or one whose app id or platform
     * differs from the running environment, before touching storage.
     */
    public boolean acceptLegal(UpdateRequest request, int accessProtocol, long acceptedAt) {
        if (request.async
            || !ReceiverEnvironment.getAppId().equals(request.callbacks.messageId)
            || !ReceiverEnvironment.platform().equals(((String) request.callbacks.content))) {
            return false;
        }
        synchronized (prefsLock) {
            ensureMigrated();
            HashMap<String, Object> current = filterAcceptanceKeys(prefs.snapshot());
            // extras hold the acceptance keys captured when the request was built; if any has
            // changed since, the request is stale and nothing is written.
            if (!request.extras.equals(current)) return false;
            // Copies the callback fields into a card with the caller's time and version.
            // saveAcceptance writes with apply(), so this returns true before the disk write
            // finishes.
            saveAcceptance(
                new OverlayCard(
                    request.callbacks.messageId,
                    ((String) request.callbacks.serverUrl),
                    ((String) request.callbacks.content),
                    ((String) request.callbacks.anchor),
                    ((String) request.callbacks.background),
                    acceptedAt,
                    accessProtocol,
                    ((String) request.callbacks.backgroundColor),
                    ((String) request.callbacks.textColor),
                    ((String) request.callbacks.accentColor)
                ),
                request.locale
            );
        }
        return true;
    }

    /**
     * Phase one of the file-backed acceptance: it commits all metadata synchronously, then writes
     * the digest to a temporary file. accepted_at is removed here, so matchesAcceptance stays
     * false until finalizeAcceptance stamps a time.
     */
    public boolean persistAcceptance(
        UpdateRequest state,
        int accessProtocol,
        long acceptedAt
    ) {
        // A zero or negative version or time, a missing cache or a missing files directory gives
        // false before anything is written.
        if (filesDir == null
            || state.cache == null
            || accessProtocol <= 0
            || acceptedAt <= 0) {
            return false;
        }

        SafePreferences safePrefs = prefs;
        // Refuses when the stored acceptance keys differ from those captured in the request, the
        // same staleness check acceptLegal uses.
        if (!filterAcceptanceKeys(safePrefs.snapshot()).equals(state.extras)) return false;
        OverlayCard card = OverlayCard.fromPayload(state.cache, accessProtocol, acceptedAt);
        // commit() returns only after the write completes, so a false here means nothing reliable
        // was stored; "privacy_accepted" is removed in the same edit so the legacy flag cannot
        // re-seed.
        if (!safePrefs.delegate.edit()
            .putString(productScopedKey("accepted_legal_revision"), ((String) card.background))
            .remove(productScopedKey("accepted_at"))
            .putInt(productScopedKey("accepted_app_version_code"), card.opacity)
            .putString(productScopedKey("accepted_locale"), state.locale)
            .putString(productScopedKey("accepted_app_id"), card.messageId)
            .putString(productScopedKey("accepted_product_domain"), ((String) card.serverUrl))
            .putString(productScopedKey("accepted_platform"), ((String) card.content))
            .putString(productScopedKey("accepted_channel"), ((String) card.anchor))
            .putString(productScopedKey("accepted_legal_content_hash"), ((String) card.backgroundColor))
            .putString(productScopedKey("accepted_user_agreement_url"), ((String) card.textColor))
            .putString(productScopedKey("accepted_privacy_policy_url"), ((String) card.accentColor))
            .putString(productScopedKey("accepted_user_agreement_sha256"), ((String) card.cardSize))
            .putString(productScopedKey("accepted_privacy_policy_sha256"), ((String) card.userId))
            .remove("privacy_accepted")
            .commit()) {
            return false;
        }

        File file = acceptanceFile();
        File temporary = new File(file.getParentFile(), "acceptance.tmp");
        try {
            // Creates the evidence directory on first use; if it is missing and mkdirs fails, this
            // returns false.
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return false;
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(records(card).getBytes(StandardCharsets.US_ASCII));
                // Forces the bytes to the storage device before the length check, so a later
                // rename does not publish a file whose contents were never written.
                stream.getFD().sync();
            }
            // 64 is the length of a SHA-256 digest in hex: 32 bytes times two characters.
            return temporary.isFile() && temporary.length() == 64;
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    /**
     * True while the first half of this request's acceptance stands: the temp evidence still
     * matches its documents and no acceptance at or after the attempt's due time replaced it.
     */
    public boolean hasAccepted(UpdateRequest request, long due) {
        if (filesDir == null || request == null || request.cache == null) return false;
        try {
            // A stored stamp at or after due means a later finalize already replaced this attempt.
            // Reading a stamp stored as another type throws, which is treated as not accepted.
            if (prefs.getLong(productScopedKey("accepted_at"), 0L) >= due) return false;
        } catch (RuntimeException error) {
            return false;
        }
        File temporary = new File(acceptanceFile().getParentFile(), "acceptance.tmp");
        return verifyAcceptanceFile(temporary, request.cache);
    }

    /**
     * Phase two: checks that the temporary file still matches the documents, renames it over the
     * final file, then commits the time stamp and clears the withdrawn flag. The file moves before
     * the stamp is written, so a stamp never exists without its file.
     */
    public boolean finalizeAcceptance(UpdateRequest state, long observedAt) {
        if (filesDir == null || state.cache == null || observedAt <= 0) return false;
        File file = acceptanceFile();
        File temporary = new File(file.getParentFile(), "acceptance.tmp");
        try {
            if (!verifyAcceptanceFile(temporary, state.cache)
                || !temporary.renameTo(file)) return false;
            if (!prefs.delegate.edit()
                .putLong(productScopedKey("accepted_at"), observedAt)
                .remove("legal_withdrawn")
                .commit()) return false;
            // Only after the commit succeeds is the in-memory withdrawn override dropped; the
            // result is then the full match check, not just the write results.
            legalStateKnown = false;
            return matchesAcceptance(state.cache);
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Rolls back an attempt: removes the matching temporary file, then removes the stamp and the
     * final evidence only if the stored stamp equals observedAt.
     */
    public boolean withdrawAcceptance(UpdateRequest state, long observedAt) {
        if (filesDir == null || state.cache == null) return false;
        File file = acceptanceFile();
        File temporary = new File(file.getParentFile(), "acceptance.tmp");
        if (verifyAcceptanceFile(temporary, state.cache)) temporary.delete();
        try {
            // A different stamp means another acceptance now owns the record, so nothing more is
            // removed and the rollback counts as done.
            if (prefs.getLong(productScopedKey("accepted_at"), 0L) != observedAt) return true;
        } catch (RuntimeException error) {
            return false;
        }
        boolean metadata = false;
        try {
            metadata = prefs.delegate.edit()
                .remove(productScopedKey("accepted_at"))
                .commit();
        } catch (RuntimeException error) {
            // the evidence file below may still be removed
        }
        // The final file is deleted only if it matches these documents. The result is true if
        // either the stamp or the file was removed.
        boolean evidence = verifyAcceptanceFile(file, state.cache) && file.delete();
        return metadata || evidence;
    }

    /**
     * Full verification: preferences must be readable (otherwise the recorded error is thrown),
     * the schema valid, the store not withdrawn and the evidence file exactly the card's digest.
     * Every product-scoped key must also equal the card's fields, with a positive time and
     * version.
     */
    public boolean matchesAcceptance(NetworkMonitor cache) {
        if (!preferencesAvailable()) {
            throw preferenceError();
        }
        if (!isStoredSchemaValid()) return false;
        if (isWithdrawn() || filesDir == null || cache == null) return false;
        OverlayCard card = OverlayCard.fromPayload(cache, 0, 0L);
        File evidence = acceptanceFile();
        if (!evidence.isFile() || evidence.length() != 64) return false;
        byte[] value = new byte[64];
        try (FileInputStream stream = new FileInputStream(evidence)) {
            // A short read fails the check, and the extra read() must hit end of file, so a file
            // that grew after the length check is rejected too.
            if (stream.read(value) != value.length || stream.read() != -1) return false;
        } catch (IOException | RuntimeException error) {
            return false;
        }
        if (!records(card).equals(new String(value, StandardCharsets.US_ASCII))) return false;
        HashMap<String, Object> current = prefs.snapshot();
        String revision = getStringOrEmpty(current, productScopedKey("accepted_legal_revision"));
        return ((String) card.background).equals(revision)
            && current.get(productScopedKey("accepted_at")) instanceof Long
            && (Long) current.get(productScopedKey("accepted_at")) > 0L
            && current.get(productScopedKey("accepted_app_version_code")) instanceof Integer
            && (Integer) current.get(productScopedKey("accepted_app_version_code")) > 0
            && ((String) ((AppInfo) ((LegalCache) ((LegalCache) cache.first).config).host).pairKey)
                .equals(getStringOrEmpty(current, productScopedKey("accepted_locale")))
            && card.messageId.equals(getStringOrEmpty(current, productScopedKey("accepted_app_id")))
            && ((String) card.serverUrl).equals(getStringOrEmpty(current, productScopedKey("accepted_product_domain")))
            && ((String) card.content).equals(getStringOrEmpty(current, productScopedKey("accepted_platform")))
            && ((String) card.anchor).equals(getStringOrEmpty(current, productScopedKey("accepted_channel")))
            && ((String) card.backgroundColor).equals(getStringOrEmpty(current, productScopedKey("accepted_legal_content_hash")))
            && ((String) card.textColor).equals(getStringOrEmpty(current, productScopedKey("accepted_user_agreement_url")))
            && ((String) card.accentColor).equals(getStringOrEmpty(current, productScopedKey("accepted_privacy_policy_url")))
            && ((String) card.cardSize).equals(getStringOrEmpty(current, productScopedKey("accepted_user_agreement_sha256")))
            && ((String) card.userId).equals(getStringOrEmpty(current, productScopedKey("accepted_privacy_policy_sha256")));
    }

    /**
     * Writes every acceptance field except the two document hashes, clears the withdrawn and
     * legacy flags, and applies without waiting for disk. The recorded locale is normalized first.
     */
    public void saveAcceptance(OverlayCard session, String recordedLocale) {
        synchronized (prefsLock) {
            prefs.delegate.edit()
                .putString(productScopedKey("accepted_legal_revision"), ((String) session.background))
                .putLong(productScopedKey("accepted_at"), session.displayMillis)
                .putInt(productScopedKey("accepted_app_version_code"), session.opacity)
                .putString(productScopedKey("accepted_locale"), LegalUrls.normalizeLocale(recordedLocale))
                .putString(productScopedKey("accepted_app_id"), session.messageId)
                .putString(productScopedKey("accepted_product_domain"), ((String) session.serverUrl))
                .putString(productScopedKey("accepted_platform"), ((String) session.content))
                .putString(productScopedKey("accepted_channel"), ((String) session.anchor))
                .putString(productScopedKey("accepted_legal_content_hash"), ((String) session.backgroundColor))
                .putString(productScopedKey("accepted_user_agreement_url"), ((String) session.textColor))
                .putString(productScopedKey("accepted_privacy_policy_url"), ((String) session.accentColor))
                .remove("legal_withdrawn")
                .remove("privacy_accepted")
                .apply();
            legalStateKnown = false;
        }
    }

    public void ensureMigrated() {
        synchronized (prefsLock) {
            // A product-scoped revision already present, or unreadable stored types, makes this a
            // no-op.
            if (prefs.contains(productScopedKey("accepted_legal_revision")) || !isStoredSchemaValid()) return;
            // apply() updates the in-memory map at once, so each later step sees the key written
            // by an earlier one and returns early; the first source that exists wins, in this
            // order.
            seedFromPrivacyAccepted();
            migrateLegacyKeys();
            migrateAcceptanceKeys();
        }
    }

    /**
     * Turns the legacy "privacy_accepted" boolean into a product-scoped record with a fixed
     * revision, time 0 and version 0, filling the rest from the environment and default-locale
     * URLs. Because the time and version are 0, isAcceptanceFileValid and matchesAcceptance reject
     * this record.
     */
    public void seedFromPrivacyAccepted() {
        String revision = productScopedKey("accepted_legal_revision");
        if (prefs.contains(revision) || !prefs.getBoolean("privacy_accepted", false)) return;
        prefs.delegate.edit()
            .putString(productScopedKey("accepted_legal_revision"), "1970-01-01")
            .putLong(productScopedKey("accepted_at"), 0L)
            .putInt(productScopedKey("accepted_app_version_code"), 0)
            .putString(productScopedKey("accepted_locale"), LegalUrls.defaultLocale())
            .putString(productScopedKey("accepted_app_id"), ReceiverEnvironment.getAppId())
            .putString(productScopedKey("accepted_product_domain"), LegalUrls.urlOrDefault("https://product.example", "https://product.example"))
            .putString(productScopedKey("accepted_platform"), ReceiverEnvironment.platform())
            .putString(productScopedKey("accepted_channel"), ReceiverEnvironment.analyticsChannelId())
            .putString(productScopedKey("accepted_legal_content_hash"), "")
            .putString(productScopedKey("accepted_user_agreement_url"), LegalUrls.userAgreementUrl(LegalUrls.defaultLocale()))
            .putString(productScopedKey("accepted_privacy_policy_url"), LegalUrls.privacyPolicyUrl(LegalUrls.defaultLocale()))
            .remove("privacy_accepted")
            .apply();
    }

    /**
     * Recomputes the evidence digest from the stored keys alone, with no document cache, and
     * compares it with the final file. A non-positive time or version, or any empty field, fails
     * first.
     */
    public boolean isAcceptanceFileValid() {
        if (filesDir == null) return false;
        HashMap<String, Object> current = prefs.snapshot();
        Object timestamp = current.get(productScopedKey("accepted_at"));
        Object version = current.get(productScopedKey("accepted_app_version_code"));
        if (!(timestamp instanceof Long) || (Long) timestamp <= 0
            || !(version instanceof Integer) || (Integer) version <= 0) return false;
        // The order of these ten fields must stay identical to the order in records(), or a valid
        // file would never match.
        String[] metadata = new String[10];
        metadata[0] = getStringOrEmpty(current, productScopedKey("accepted_app_id"));
        metadata[1] = getStringOrEmpty(current, productScopedKey("accepted_product_domain"));
        metadata[2] = getStringOrEmpty(current, productScopedKey("accepted_platform"));
        metadata[3] = getStringOrEmpty(current, productScopedKey("accepted_channel"));
        metadata[4] = getStringOrEmpty(current, productScopedKey("accepted_legal_revision"));
        metadata[5] = getStringOrEmpty(current, productScopedKey("accepted_legal_content_hash"));
        metadata[6] = getStringOrEmpty(current, productScopedKey("accepted_user_agreement_url"));
        metadata[7] = getStringOrEmpty(current, productScopedKey("accepted_privacy_policy_url"));
        metadata[8] = getStringOrEmpty(current, productScopedKey("accepted_user_agreement_sha256"));
        metadata[9] = getStringOrEmpty(current, productScopedKey("accepted_privacy_policy_sha256"));
        for (String item : metadata) {
            if (item.isEmpty()) return false;
        }
        File evidence = acceptanceFile();
        if (!evidence.isFile() || evidence.length() != 64) return false;
        byte[] value = new byte[64];
        try (FileInputStream stream = new FileInputStream(evidence)) {
            if (stream.read(value) != value.length || stream.read() != -1) return false;
        } catch (IOException | RuntimeException error) {
            return false;
        }
        return sha256Hex(metadata).equals(new String(value, StandardCharsets.US_ASCII));
    }

    /**
     * Static check shared by the two-phase methods: a file matches when it is exactly 64 bytes and
     * equals the digest of the card built from the cache. Any I/O or runtime error gives false.
     */
    public static boolean verifyAcceptanceFile(File file, NetworkMonitor state) {
        if (state == null) return false;
        try {
            if (!file.isFile() || file.length() != 64) return false;
            byte[] value = new byte[64];
            try (FileInputStream stream = new FileInputStream(file)) {
                if (stream.read(value) != value.length || stream.read() != -1) return false;
            }
            return records(OverlayCard.fromPayload(state, 0, 0L)).equals(
                new String(value, StandardCharsets.US_ASCII)
            );
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }

    public File acceptanceFile() {
        // Both the final file and "acceptance.tmp" live in this subdirectory, so the rename in
        // finalizeAcceptance stays within one directory.
        return new File(new File(filesDir, "product-legal-100002"), "acceptance.sha256");
    }

    // The evidence file holds this digest of the accepted metadata as 64 hex characters.
    public static String records(OverlayCard session) {
        // The field order defines the digest; isAcceptanceFileValid lists the same ten values in
        // the same order.
        String[] records = {
            session.messageId, ((String) session.serverUrl), ((String) session.content), ((String) session.anchor), ((String) session.background),
            ((String) session.backgroundColor), ((String) session.textColor), ((String) session.accentColor),
            ((String) session.cardSize), ((String) session.userId)
        };
        return sha256Hex(records);
    }

    /**
     * Joins the values as "length:value" pairs before hashing, so boundaries cannot blur:
     * ("ab","c") gives "2:ab1:c" while ("a","bc") gives "1:a2:bc". Lengths are Java char counts,
     * and a null value throws NullPointerException.
     */
    public static String sha256Hex(String... values) {
        StringBuilder canonical = new StringBuilder();
        for (String value : values) {
            canonical.append(value.length()).append(':').append(value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[digest.length * 2];
            char[] digits = "0123456789abcdef".toCharArray();
            for (int index = 0; index < digest.length; index += 1) {
                // Masking turns the signed byte into 0..255; byte -1 becomes 255, which becomes
                // the digits "ff".
                int value = digest[index] & 0xff;
                hex[index * 2] = digits[value >>> 4];
                hex[index * 2 + 1] = digits[value & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice;
            // it is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Copies the app-scoped acceptance fields into product-scoped keys when only the app-scoped
     * revision exists. Missing fields become "" or 0. The two document hashes are not copied and
     * the old keys are left in place.
     */
    public void migrateLegacyKeys() {
        String targetKey = productScopedKey("accepted_legal_revision");
        if (prefs.contains(targetKey)) return;
        if (!prefs.contains(appScopedKey("accepted_legal_revision"))) return;
        prefs.delegate.edit()
            .putString(productScopedKey("accepted_legal_revision"), prefs.getString(appScopedKey("accepted_legal_revision"), ""))
            .putLong(productScopedKey("accepted_at"), prefs.getLong(appScopedKey("accepted_at"), 0L))
            .putInt(productScopedKey("accepted_app_version_code"), prefs.getInt(appScopedKey("accepted_app_version_code"), 0))
            .putString(productScopedKey("accepted_locale"), prefs.getString(appScopedKey("accepted_locale"), ""))
            .putString(productScopedKey("accepted_app_id"), prefs.getString(appScopedKey("accepted_app_id"), ""))
            .putString(productScopedKey("accepted_product_domain"), prefs.getString(appScopedKey("accepted_product_domain"), ""))
            .putString(productScopedKey("accepted_platform"), prefs.getString(appScopedKey("accepted_platform"), ""))
            .putString(productScopedKey("accepted_channel"), prefs.getString(appScopedKey("accepted_channel"), ""))
            .putString(productScopedKey("accepted_legal_content_hash"), prefs.getString(appScopedKey("accepted_legal_content_hash"), ""))
            .putString(productScopedKey("accepted_user_agreement_url"), prefs.getString(appScopedKey("accepted_user_agreement_url"), ""))
            .putString(productScopedKey("accepted_privacy_policy_url"), prefs.getString(appScopedKey("accepted_privacy_policy_url"), ""))
            .apply();
    }

    /**
     * Copies the bare, unscoped fields into product-scoped keys, but only when their stored app id
     * and platform equal the running environment, so another app's or platform's record is not
     * adopted.
     */
    public void migrateAcceptanceKeys() {
        String targetKey = productScopedKey("accepted_legal_revision");
        if (prefs.contains(targetKey)) return;
        if (!prefs.contains("accepted_legal_revision")) return;
        if (!ReceiverEnvironment.getAppId().equals(prefs.getString("accepted_app_id", ""))
            || !ReceiverEnvironment.platform().equals(prefs.getString("accepted_platform", ""))) return;
        prefs.delegate.edit()
            .putString(productScopedKey("accepted_legal_revision"), prefs.getString("accepted_legal_revision", ""))
            .putLong(productScopedKey("accepted_at"), prefs.getLong("accepted_at", 0L))
            .putInt(productScopedKey("accepted_app_version_code"), prefs.getInt("accepted_app_version_code", 0))
            .putString(productScopedKey("accepted_locale"), prefs.getString("accepted_locale", ""))
            .putString(productScopedKey("accepted_app_id"), prefs.getString("accepted_app_id", ""))
            .putString(productScopedKey("accepted_product_domain"), prefs.getString("accepted_product_domain", ""))
            .putString(productScopedKey("accepted_platform"), prefs.getString("accepted_platform", ""))
            .putString(productScopedKey("accepted_channel"), prefs.getString("accepted_channel", ""))
            .putString(productScopedKey("accepted_legal_content_hash"), prefs.getString("accepted_legal_content_hash", ""))
            .putString(productScopedKey("accepted_user_agreement_url"), prefs.getString("accepted_user_agreement_url", ""))
            .putString(productScopedKey("accepted_privacy_policy_url"), prefs.getString("accepted_privacy_policy_url", ""))
            .apply();
    }

    public RuntimeException preferenceError() {
        // Prefers the error SafePreferences last recorded, so callers see the real cause;
        // otherwise a generic IllegalStateException.
        RuntimeException error = prefs.lastError;
        return error != null ? error : new IllegalStateException("preferences unavailable");
    }

    public boolean preferencesAvailable() {
        // Probes readability by taking a snapshot and discarding it.
        try { prefs.snapshot(); return true; } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Builds the expected type of every known key. A mismatch in a product-scoped key,
     * "legal_withdrawn" or the manifest key fails. A mismatch in the legacy bare, app-scoped or
     * "privacy_accepted" keys is tolerated only when the evidence file validates. An unreadable
     * store fails.
     */
    public boolean isStoredSchemaValid() {
        HashMap<String, Class<?>> schema = new HashMap<>();
        schema.put("legal_withdrawn", Boolean.class);
        schema.put(appScopedKey("update_manifest_json"), String.class);
        HashMap<String, Class<?>> legacyPrivacySchema = new HashMap<>();
        legacyPrivacySchema.put("privacy_accepted", Boolean.class);
        for (String key : ACCEPTANCE_KEYS) {
            // accepted_at must be a Long and accepted_app_version_code an Integer; every other
            // acceptance field must be a String.
            Class<?> type = "accepted_at".equals(key) ? Long.class
                : "accepted_app_version_code".equals(key) ? Integer.class : String.class;
            schema.put(productScopedKey(key), type);
            legacyPrivacySchema.put(key, type);
            legacyPrivacySchema.put(appScopedKey(key), type);
        }
        HashMap<String, Object> snapshot;
        try {
            snapshot = prefs.snapshot();
        } catch (RuntimeException error) {
            return false;
        }
        return !SafePreferences.hasTypeMismatch(snapshot, schema)
            && (!SafePreferences.hasTypeMismatch(snapshot, legacyPrivacySchema)
                || isAcceptanceFileValid());
    }

    public void clearUpdateState() {
        // Drops the transaction and its pending install result together, so a result cannot
        // outlive the transaction it belongs to.
        prefs.delegate.edit()
            .remove(appScopedKey("update_transaction_json"))
            .remove(appScopedKey("update_install_result"))
            .apply();
    }

    public UpdateInstallSettings installSettings() {
        // Build.FINGERPRINT is part of the key, so after a system build change the earlier
        // settings are no longer found and fresh defaults apply.
        String key = appScopedKey("update_install_settings") + ":" + Build.FINGERPRINT;
        return new UpdateInstallSettings(this, key);
    }

    public LinkState readUpdateTransaction() {
        String key = appScopedKey("update_transaction_json");
        String value = prefs.getString(key, "");
        // A blank or missing payload, any parse or conversion error, and an unlinked transaction
        // all give LinkState.empty().
        if (value == null || value.trim().length() == 0) return LinkState.empty();
        try {
            // The JSON keys read here must match the ones saveUpdateTransaction writes, and the
            // arguments must follow LinkState's constructor order.
            Map<String, Object> root = ReceiverUiUtils.parseJsonObject(value);
            LinkState transaction = new LinkState(
                ReceiverConstants.updateStageFromName(ReceiverUiUtils.getStringValue("stage", root)),
                ReceiverUiUtils.getStringValue("versionName", root),
                ReceiverUiUtils.getIntValue(root, "versionCode", 0),
                ReceiverUiUtils.getStringValue("url", root),
                ReceiverUiUtils.getStringValue("sha256", root),
                ReceiverUiUtils.getLongValue(root, "sizeBytes", 0L),
                ReceiverUiUtils.getStringValue("channel", root),
                ReceiverUiUtils.getStringValue("distribution", root),
                ReceiverUiUtils.getStringValue("appId", root),
                ReceiverUiUtils.getBooleanValue(root, "debug", false),
                ReceiverUiUtils.getBooleanValue(root, "sourceTrustedAtLaunch", false),
                ReceiverUiUtils.getBooleanValue(root, "autoResumePending", false),
                ReceiverUiUtils.getBooleanValue(root, "autoResumeUsed", false),
                ReceiverUiUtils.getBooleanValue(root, "resumeAfterAnyReturn", false),
                ReceiverUiUtils.getLongValue(root, "autoResumeUntilMillis", 0L),
                ReceiverUiUtils.getStringValue("installAttemptId", root),
                ReceiverUiUtils.getBooleanValue(root, "sessionActivityCallback", false)
            );
            return transaction.isLinked() ? transaction : LinkState.empty();
        } catch (Throwable ignored) {
            return LinkState.empty();
        }
    }

    /**
     * Stage names must match what ReceiverConstants.updateStageFromName reads back, and the JSON keys
     * must match readUpdateTransaction. A status outside 1..7 throws NullPointerException via
     * throw null. An unlinked value removes the key.
     */
    public void saveUpdateTransaction(LinkState value) {
        String key = appScopedKey("update_transaction_json");
        String payload;
        if (!value.isLinked()) payload = "";
        else {
            String stage;
            switch (value.status) {
                case 1:
                    stage = "NONE";
                    break;
                case 2:
                    stage = "DOWNLOADING";
                    break;
                case 3:
                    stage = "READY";
                    break;
                case 4:
                    stage = "INSTALLING";
                    break;
                case 5:
                    stage = "SESSION_INSTALLING";
                    break;
                case 6:
                    stage = "SESSION_CONFIRMING";
                    break;
                case 7:
                    stage = "INSTALLED_HOME_PENDING";
                    break;
                default:
                    throw null;
            }
            // The LinkState field names differ from the JSON keys (code is versionName, ttlSeconds
            // is versionCode, and so on), so each pairing must mirror the argument order in
            // readUpdateTransaction.
            payload = "{\"stage\":" + LinkState.quoteJson(stage)
                + ",\"versionName\":" + LinkState.quoteJson(value.code)
                + ",\"versionCode\":" + value.ttlSeconds
                + ",\"url\":" + LinkState.quoteJson(value.url)
                + ",\"sha256\":" + LinkState.quoteJson(value.payloadHash)
                + ",\"sizeBytes\":" + value.expiresAt
                + ",\"channel\":" + LinkState.quoteJson(value.installId)
                + ",\"distribution\":" + LinkState.quoteJson(value.provider)
                + ",\"appId\":" + LinkState.quoteJson(value.deviceFingerprint)
                + ",\"debug\":" + value.verified
                + ",\"sourceTrustedAtLaunch\":" + value.pending
                + ",\"autoResumePending\":" + value.offline
                + ",\"autoResumeUsed\":" + value.autoRenew
                + ",\"resumeAfterAnyReturn\":" + value.keepAlive
                + ",\"autoResumeUntilMillis\":" + value.retryAt
                + ",\"installAttemptId\":" + LinkState.quoteJson(value.payloadKey)
                + ",\"sessionActivityCallback\":" + value.linked
                + "}";
        }
        SharedPreferences.Editor editor = prefs.delegate.edit();
        // An empty payload removes the key, so readUpdateTransaction then gives the empty state.
        if (payload.length() == 0) editor.remove(key); else editor.putString(key, payload);
        editor.apply();
    }

    public void recordInstallResult(String payloadKey, String message) {
        // A result is recorded only for the transaction currently stored, matched by its payload
        // key.
        if (!readUpdateTransaction().matchesPayloadKey(payloadKey)) return;
        String key = appScopedKey("update_install_result");
        String normalized = message.trim();
        SharedPreferences.Editor editor = prefs.delegate.edit();
        // Stored as "payloadKey:message"; a blank message removes any earlier result.
        if (normalized.length() == 0) editor.remove(key); else editor.putString(key, payloadKey + ":" + normalized);
        editor.apply();
    }

    public String consumeInstallResult() {
        String key = appScopedKey("update_install_result");
        String value = prefs.getString(key, "");
        // The result is removed as soon as it is read, even if it turns out not to match, so it is
        // delivered at most once.
        if (value.length() > 0) prefs.delegate.edit().remove(key).apply();
        int separator = value.indexOf(':');
        // A missing separator or an empty payload key (separator at 0) gives "". For "abc:done"
        // the separator is 3, "abc" is checked against the current transaction, and "done" is
        // returned.
        if (separator <= 0) return "";
        return readUpdateTransaction().matchesPayloadKey(value.substring(0, separator)) ? value.substring(separator + 1) : "";
    }

    public CanvasState readUpdateManifest() {
        // Returns the raw manifest JSON and its fetch time unparsed; both default to empty or
        // zero.
        String manifestKey = appScopedKey("update_manifest_json");
        String rawJson = prefs.getString(manifestKey, "");
        long fetchedAt = prefs.getLong(appScopedKey("update_manifest_fetched_at"), 0L);
        return new CanvasState(fetchedAt, rawJson);
    }

    public ReleaseInfo qrShortLink() {
        // Reads the cached QR short-link fields, each with an empty or zero default when absent.
        return new ReleaseInfo(
            prefs.getInt("qr_short_link_schema_version", 0),
            prefs.getString("qr_short_link_payload_hash", ""),
            prefs.getString("qr_short_link_url", ""),
            prefs.getString("qr_short_link_code", ""),
            prefs.getLong("qr_short_link_expires_at", 0L),
            prefs.getInt("qr_short_link_ttl_seconds", 0),
            prefs.getInt("qr_short_link_refresh_after_seconds", 0),
            prefs.getLong("qr_short_link_created_at", 0L),
            prefs.getString("qr_short_link_last_error_reason", "")
        );
    }

    /**
     * Keeps only the product-scoped acceptance keys that are present, with their stored values.
     * The result is the fingerprint compared by acceptLegal and persistAcceptance to detect a
     * stale request.
     */
    public static HashMap<String, Object> filterAcceptanceKeys(HashMap<String, Object> preferences) {
        HashMap<String, Object> filtered = new HashMap<>();
        for (String key : ACCEPTANCE_KEYS) {
            String scopedKey = productScopedKey(key);
            if (preferences.containsKey(scopedKey)) {
                filtered.put(scopedKey, preferences.get(scopedKey));
            }
        }
        return filtered;
    }

    // Key scoped to app id and platform, suffixed with ":product".
    public static String productScopedKey(String key) {
        // For "accepted_at" this gives "accepted_at:" then the app slug, the platform slug and
        // ":product", with "unknown_app" or "unknown_platform" as the fallback slugs.
        String appId = ReceiverEnvironment.getAppId();
        String platform = ReceiverEnvironment.platform();
        return key + ":"
            + ReceiverEnvironment.sanitizeSlug(appId, "unknown_app") + ":"
            + ReceiverEnvironment.sanitizeSlug(platform, "unknown_platform") + ":product";
    }

    // Key scoped to app id, platform and numeric product id.
    public static String appScopedKey(String key) {
        // Unlike productScopedKey, the last segment is the numeric channel id, with "000000" as
        // the fallback; a channel change therefore moves these keys but not the product-scoped
        // ones.
        String appId = ReceiverEnvironment.getAppId();
        String platform = ReceiverEnvironment.platform();
        String appProduct = ReceiverEnvironment.analyticsChannelId();
        return key + ":"
            + ReceiverEnvironment.sanitizeSlug(appId, "unknown_app") + ":"
            + ReceiverEnvironment.sanitizeSlug(platform, "unknown_platform") + ":"
            + ReceiverEnvironment.sanitizeNumericId(appProduct, "000000");
    }

    public static String getStringOrEmpty(HashMap<String, Object> map, String key) {
        Object value = map.get(key);
        // Absent keys and values of any other type both give "", so callers cannot tell them
        // apart.
        return value instanceof String ? (String) value : "";
    }

    public void setPermissionSettingsRequired(int permission, boolean required) {
        // Permission code 0 is ignored. The key uses the capability name lower-cased with
        // Locale.ROOT, so the device locale cannot change how it is spelled.
        if (permission == 0) return;
        prefs.delegate.edit().putBoolean(
            "permission_settings_required_" + ReceiverConstants.capabilityName(permission).toLowerCase(Locale.ROOT),
            required
        ).apply();
    }

}
