/*
 * Fetches, checks and caches a product's legal manifest and its two legal documents, running one
 * request at a time. subscribe records requests under stateLock and schedules a ReaderTask on the
 * executor; prepareManifest turns one pending request into a NetworkMonitor result. It recovers
 * stored state from the store, serves a fresh or locally verified copy where it can, and otherwise
 * downloads through fetchLegalBody, which accepts only bounded HTTPS responses from the product's
 * own origin. The status codes used here are 1 for a verified result, 2 for unavailable, 3 for
 * recovery or persistence failures, 4 for unavailable when the stored state is degraded or
 * unusable, and 6 for cancelled or superseded. highestVersion, baseSource, entries, lastEntry and
 * the two readings persist across calls.
 */
package app.legal;

import app.access.CommandRouter;
import analytics.AnalyticsListener2;
import app.castplayer.NetworkMonitor;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import app.meta.AppInfo;
import app.player.ui.PlaybackControlHolder;
import receiver.support.ReceiverSupport;
import app.cache.net.RtspEventHandler;
import app.update.NetworkPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class ManifestFetcher {

    /**
     * Local store used to load, recover, rebuild, resolve and persist manifest entries and
     * document bodies.
     */
    public final LegalCache store;
    /**
     * The delegate of sourceConfig is the ProductSource whose origin and slug bound every approved
     * URL, and its isLegalManifestUrl tells manifest URLs from document URLs. A null
     * bundledVerifier disables the bundled baseline fallback.
     */
    public final CastReceiverSupport sourceConfig, bundledVerifier;
    /**
     * clock feeds each request's deadline; resultValidator is passed to every
     * NetworkMonitor.create call and to the bundled fetch.
     */
    public final AnalyticsListener2 clock, resultValidator;
    public final ThreadPoolExecutor executor;
    /**
     * Guards activeRequest, pendingRequest and executing; listeners are always called after it is
     * released.
     */
    public final Object stateLock = new Object();
    /**
     * Manifests fetched while this object lives, keyed by locale. A later fetch uses one as its
     * merge base when it requires a newer revision than the stored entry.
     */
    public final LinkedHashMap entries = new LinkedHashMap();  // locale -> ManifestEntry
    /**
     * Document bodies for lastEntry's authority and resolver. They are kept between calls so that
     * only a missing one is downloaded again, and they are cleared when lastEntry changes.
     */
    public LegalCache primaryReading, secondaryReading;
    public ManifestEntry lastEntry;
    public ProductSource baseSource;
    /**
     * At most one request is active and at most one waits; a new request that differs replaces the
     * waiting one.
     */
    public PendingCallback activeRequest, pendingRequest;
    /**
     * Set by the subscribe call that schedules a worker and cleared by failPending, so only one
     * worker is scheduled while it stays true.
     */
    public boolean executing;
    /**
     * Largest revision string seen so far. maxVersion never lowers it, and for fixed-width
     * yyyy-MM-dd strings lexical order matches date order.
     */
    public String highestVersion = "";

    public ManifestFetcher(LegalCache legalStore, CastReceiverSupport sourceConfig,
                    AnalyticsListener2 clock, AnalyticsListener2 resultValidator,
                    ThreadPoolExecutor executor, CastReceiverSupport bundledVerifier) {
        this.store = legalStore;
        this.sourceConfig = sourceConfig;
        this.bundledVerifier = bundledVerifier;
        this.clock = clock;
        this.resultValidator = resultValidator;
        this.executor = executor;
    }

    /**
     * True only when all six fields agree: the selection's registry with the key of the
     * candidate's config host, its transport with the committed host, and the url and revision of
     * authority and resolver with the config host and store host. bundledFallback uses it to
     * refuse a baseline that describes other documents than the current entry.
     */
    public static boolean matchesSelection(
            CommandRouter selection, NetworkMonitor candidate) {
        LegalCache committed = (LegalCache) candidate.first;
        return ((String) selection.registry)
                        .equals(((AppInfo) ((LegalCache) committed.config).host).key)
                && ((AppConfig) selection.transport).equals((AppConfig) committed.host)
                && ((AppInfo) selection.authority).url
                        .equals(((AppInfo) ((LegalCache) committed.config).host).url)
                && ((AppInfo) selection.authority).revision
                        .equals(((AppInfo) ((LegalCache) committed.config).host).revision)
                && ((AppInfo) selection.resolver).url
                        .equals(((AppInfo) ((LegalCache) committed.store).host).url)
                && ((AppInfo) selection.resolver).revision
                        .equals(((AppInfo) ((LegalCache) committed.store).host).revision);
    }

    /**
     * Lexical comparison in which ties return left, so passing the running maximum as left keeps
     * it unchanged on equal input. A null argument throws NullPointerException.
     */
    public static String maxVersion(String left, String right) {
        return left.compareTo(right) >= 0 ? left : right;
    }

    /**
     * Compares only origin, slug and release. Locale, revision and minVersion are ignored, which
     * is why subscribe checks them separately.
     */
    public static boolean sameProduct(ProductSource left, ProductSource right) {
        return left.origin.equals(right.origin)
                && left.slug.equals(right.slug)
                && left.release.equals(right.release);
    }

    /**
     * hasNoEntry is passed by the callers as "not degraded and local state not unusable", so a
     * degraded or unusable store never reaches the bundled baseline. On success the bundled result
     * is wrapped with status 1; every other path returns failureStatus with no payload.
     */
    public final NetworkMonitor bundledFallback(PendingCallback pending, ProductSource source,
            ManifestEntry currentEntry, String version, boolean hasNoEntry,
            int failureStatus, String failureMessage) {
        // The bundled baseline is used only when it is not older than the required version
        // and matches the current manifest entry, if there is one.
        if (hasNoEntry && bundledVerifier != null && !pending.cancelled) {
            try {
                NetworkMonitor fallback = bundledVerifier
                        .fetchLegalDocuments(source, resultValidator);
                // Cancellation is checked again here because the bundled fetch may run for a while
                // after the first check.
                if (fallback != null && !pending.cancelled
                        && ((AppConfig) ((LegalCache) fallback.first).host).requiredRevision
                                .compareTo(version) >= 0
                        && (currentEntry == null
                                || matchesSelection(currentEntry.router, fallback))) {
                    return new NetworkMonitor(1,
                            version, fallback, "verified bundled baseline");
                }
            } catch (Exception ignored) {
                // bundled verification failures fall through to the failure result
            }
        }
        return new NetworkMonitor(failureStatus, version, null, failureMessage);
    }

    public final byte[] fetchLegalBody(String url, int byteLimit, RtspEventHandler deadline)
            throws IOException {
        // Fails before any parsing or network work once the deadline has passed.
        RtspEventHandler.throwIfExpired(deadline);
        ProductSource source = (ProductSource) sourceConfig.delegate;
        boolean allowed = false;
        try {
            if (url != null) {
                URI parsed = new URI(url);
                // The URL must be plain https with no query, fragment, user info or explicit port,
                // and its host must give exactly the product origin, so another host or a port
                // variant of the same host is refused.
                if ("https".equals(parsed.getScheme()) && parsed.getRawQuery() == null
                        && parsed.getRawFragment() == null && parsed.getRawUserInfo() == null
                        && parsed.getHost() != null
                        && parsed.getPort() == -1
                        && source.origin.equals("https://" + parsed.getHost())) {
                    String prefix = "/" + source.slug + "/legal/";
                    // Apart from the configured manifest URL, only document paths of the form
                    // /<slug>/legal/releases/yyyy-MM-dd/<locale>/user-agreement.html or
                    // privacy-policy.html are accepted. This is the shape ProductSource.legalUrl
                    // builds.
                    allowed = sourceConfig.isLegalManifestUrl(url)
                            || parsed.getRawPath().matches(Pattern.quote(prefix + "releases/")
                                    + "[0-9]{4}-[0-9]{2}-[0-9]{2}/(zh-CN|zh-TW|en-US)/"
                                    + "(user-agreement|privacy-policy)\\.html");
                }
            }
        } catch (Exception rejected) {
            // A malformed URI or any other failure while checking counts as not approved.
            allowed = false;
        }
        // Bounds are 1 to 131072 bytes, with manifests capped at 32768. prepareManifest passes
        // exactly these caps, so the check refuses only other callers' values.
        if (!allowed || byteLimit <= 0 || byteLimit > 131072
                || (sourceConfig.isLegalManifestUrl(url) && byteLimit > 32768)) {
            throw new IOException("unapproved legal URL or response bound");
        }
        HttpsURLConnection connection = null;
        InputStream input = null;
        byte[] body;
        try {
            connection = ReceiverSupport
                    .openHttpsConnection(new URL(url), "GET", NetworkPolicy.RECEIVER_POLICY);
            // With redirects off a 3xx answer is not 200 and is refused below, and the final URL
            // is compared as well, so content is only read from the approved URL.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            // Requesting identity encoding, and refusing any other encoding below, makes the byte
            // limit count the bytes actually stored rather than compressed bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Accept", sourceConfig.isLegalManifestUrl(url)
                    ? "application/json" : "text/html");
            // Timeouts are applied again before the headers, the body stream and each read, each
            // time from the deadline as it then stands.
            CastReceiverSupport.applyTimeouts(connection, deadline);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || !url.equals(connection.getURL().toExternalForm())) {
                throw new IOException("legal response status or URL mismatch");
            }
            String encoding = connection.getContentEncoding();
            if (encoding != null && !"identity".equalsIgnoreCase(encoding.trim())) {
                throw new IOException("compressed legal response refused");
            }
            String contentType = connection.getContentType();
            String expectedType = sourceConfig.isLegalManifestUrl(url)
                    ? "application/json" : "text/html";
            // The media type before any ';' must match exactly, and a declared charset must be
            // utf-8, quoted or not. For example "text/html; charset=UTF-8" passes for a document,
            // while "text/html; charset=ISO-8859-1" or "text/plain" is refused.
            if (contentType == null || !expectedType.equals(contentType.split(";", 2)[0]
                    .trim().toLowerCase(Locale.US))
                    || (contentType.toLowerCase(Locale.US).contains("charset=")
                    && !contentType.toLowerCase(Locale.US)
                            .matches(".*charset=\\\"?utf-8\\\"?(;.*)?$"))) {
                throw new IOException("legal response content type mismatch");
            }
            // A declared length over the limit is refused before reading. An unknown length (-1)
            // passes and is enforced by the read loop.
            if (connection.getContentLength() > byteLimit) {
                throw new IOException("legal response too large");
            }
            CastReceiverSupport.applyTimeouts(connection, deadline);
            input = connection.getInputStream();
            ByteArrayOutputStream buffer =
                    new ByteArrayOutputStream(Math.min(byteLimit, 8192));
            byte[] readBuffer = new byte[4096];
            while (true) {
                CastReceiverSupport.applyTimeouts(connection, deadline);
                int count = input.read(readBuffer);
                if (count < 0) break;
                // The limit is checked before writing, so the buffer never exceeds byteLimit. With
                // a limit of 32768, 30000 bytes buffered and a 4096-byte read, 4096 > 2768 refuses
                // the response.
                if (count > byteLimit - buffer.size()) {
                    throw new IOException("legal response exceeds byte limit");
                }
                buffer.write(readBuffer, 0, count);
            }
            // An empty body is refused, as is one that finished just as remainingDelayMs reached
            // zero.
            if (buffer.size() == 0 || deadline.remainingDelayMs() == 0L) {
                throw new IOException("empty or expired legal response");
            }
            byte[] collected = buffer.toByteArray();
            if (collected == null || collected.length == 0 || collected.length > 131072) {
                throw new IllegalArgumentException(
                        "bounded response and verified final URL required");
            }
            body = collected.clone();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The deadline is checked again after the connection is released, so a response read at
        // the very end of the budget is not returned.
        RtspEventHandler.throwIfExpired(deadline);
        if (!url.equals(url) || body.length > byteLimit) {
            throw new IOException("source URL or response size mismatch");
        }
        // Returns a fresh copy, so callers never share the array held here.
        return body.clone();
    }

    /**
     * There are three cases: idle, where the request becomes active and a worker is started; a
     * differing request, which cancels the active one and becomes the queued one; and an identical
     * one, which only swaps the active listener. Each displaced listener receives status 6.
     */
    public final void subscribe(ProductSource source, ResultCallback callback, boolean cancellable) {
        boolean startWorker = false;
        ResultCallback superseded = null;
        synchronized (stateLock) {
            if (!executing) {
                activeRequest = new PendingCallback(source, callback, cancellable);
                executing = true;
                startWorker = true;
            } else if (activeRequest.cancelled
                    || activeRequest.cancellable != cancellable
                    || !sameProduct(activeRequest.task, source)
                    || !activeRequest.task.locale.equals(source.locale)
                    || !activeRequest.task.revision.equals(source.revision)
                    || !activeRequest.task.minVersion.equals(source.minVersion)) {
                // A different request cancels the active one and replaces the queued one.
                activeRequest.cancelled = true;
                // Only a previously queued listener is superseded here. The active listener stays
                // attached and learns of the cancellation from the active request's own result.
                superseded = pendingRequest != null ? pendingRequest.listener : null;
                pendingRequest = new PendingCallback(source, callback, cancellable);
            } else {
                // For an identical request the work continues and only the result goes to the new
                // listener, so the old one is told it was superseded.
                superseded = activeRequest.listener;
                activeRequest.listener = callback;
            }
        }
        NetworkMonitor cancelled =
                new NetworkMonitor(6, "", null, "superseded subscriber");
        // Listeners run outside stateLock, so a slow or reentrant callback does not hold the lock.
        if (superseded != null) {
            try {
                superseded.onResult(cancelled);
            } catch (RuntimeException callbackError) {
                // a failing callback must not stop the new request from being scheduled
            }
        }
        if (startWorker) {
            try {
                // Only the call that moved executing from false to true gets here.
                executor.execute(new ReaderTask(0, this));
            } catch (RuntimeException rejected) {
                // If the executor refuses the task, both the just-registered request and any
                // queued one are failed, and executing is reset so a later subscribe can try
                // again.
                failPending();
            }
        }
    }

    /**
     * Steps, in order: pin the product, recover stored state, revalidate the stored entry, and
     * answer cancellable requests offline. Otherwise the manifest is refreshed unless the entry is
     * under 12 hours old, and then the local or downloaded body is returned, falling back to the
     * bundled baseline when it is unavailable. minimumVersion only rises during the call and is
     * reported in every result.
     */
    public final NetworkMonitor prepareManifest(PendingCallback pending) {
        ProductSource source = pending.task;
        // The first request fixes the product for the life of this object. A later request with a
        // different origin, slug or release gets status 2 without touching the store.
        if (baseSource == null) {
            baseSource = source;
        }
        if (!sameProduct(baseSource, source)) {
            return new NetworkMonitor(2, highestVersion,
                    null, "product source change requires review");
        }

        RtspEventHandler deadline = new RtspEventHandler(clock, pending);
        ManifestIndex state;
        try {
            RtspEventHandler.throwIfExpired(deadline);
            // The stored policy's revision raises highestVersion before recover runs, so a known
            // requirement survives even if recovery then fails.
            ManifestIndex recoveredPolicy = store.loadState(source);
            highestVersion = maxVersion(highestVersion, (String) recoveredPolicy.revision);
            state = store.recover(source);
            RtspEventHandler.throwIfExpired(deadline);
        } catch (IOException localRecoveryError) {
            // A failed recovery reports status 6 when the request was cancelled and 3 otherwise,
            // with the request's own minVersion included in the version.
            int status = pending.cancelled ? 6 : 3;
            String version = maxVersion(highestVersion, source.minVersion);
            return new NetworkMonitor(
                    status, version, null, "local recovery incomplete");
        }
        highestVersion = maxVersion(highestVersion, (String) state.revision);
        String minimumVersion = maxVersion(highestVersion, source.minVersion);
        // In mode 3 the stored entry is never used directly and is never fresh; a fetched manifest
        // is saved through storeRecovery instead of storeKnown.
        boolean degraded = state.mode == 3;
        ManifestEntry recovered = state.getEntry(source.locale);
        if (recovered != null) {
            // revalidate the stored record before trusting it
            try {
                // The stored bytes are parsed again with no previous entry; an entry that no
                // longer parses is dropped as if absent.
                recovered = store.buildDocument(
                        source, recovered.body.clone(), recovered.cachedAt, null);
            } catch (IllegalArgumentException invalidState) {
                recovered = null;
            }
        }
        if (recovered != null) {
            CommandRouter recoveredState = recovered.router;
            // A stored entry requiring an older revision than any known requirement is dropped, so
            // the result never falls back below minimumVersion.
            if (((AppConfig) recoveredState.transport).requiredRevision
                    .compareTo(minimumVersion) < 0) {
                recovered = null;
            }
        }
        boolean localUnusable = false;
        NetworkMonitor localResult = null;
        if (recovered != null && !degraded) {
            try {
                // A resolved state of size 3 marks local storage unusable, which later turns
                // status 2 into 4 and disables the bundled fallback. A non-null buffer yields a
                // locally verified result.
                PlaybackControlHolder localState = store.resolveState(recovered);
                localUnusable = localState.size == 3;
                LegalCache local = (LegalCache) localState.buffer;
                if (local != null) {
                    localResult = NetworkMonitor.create(
                            local, resultValidator, 2);
                    RtspEventHandler.throwIfExpired(deadline);
                }
            } catch (Exception invalidLocal) {
                localResult = null;
                localUnusable = true;
            }
        }
        // Cancellable requests never use the network: they get the local result or the bundled
        // baseline, with status 2, or 4 when the store is degraded or unusable.
        if (pending.cancellable) {
            if (localResult != null) {
                return new NetworkMonitor(1, minimumVersion,
                        localResult, "verified local body");
            }
            return bundledFallback(pending, source, recovered, minimumVersion,
                    !degraded && !localUnusable,
                    !degraded && !localUnusable ? 2 : 4,
                    "local reading unavailable");
        }

        // a stored entry younger than 12 hours is used without fetching the manifest
        boolean fresh = false;
        if (!degraded) {
            long wallClock = System.currentTimeMillis();
            // The cache time must be positive and not in the future, so a clock set back before
            // cachedAt forces a refetch. An entry cached 11 hours earlier (39600000 ms, under
            // 43200000) is fresh.
            fresh = recovered != null && recovered.cachedAt > 0L
                    && wallClock >= recovered.cachedAt
                    && wallClock - recovered.cachedAt >= 0L
                    && wallClock - recovered.cachedAt < 43200000L;
        }
        if (!fresh) {
            try {
                byte[] manifestBody = fetchLegalBody(
                        source.manifestUrl(), 32768, deadline);
                // the newer of the stored entry and one fetched meanwhile is the merge base
                ManifestEntry chosen = state.getEntry(source.locale);
                ManifestEntry raced = (ManifestEntry) entries.get(source.locale);
                // The stored entry is the default base. An entry fetched earlier in this process
                // replaces it only when it requires a strictly newer revision.
                if (chosen == null) {
                    chosen = raced;
                } else if (raced != null
                        && ((AppConfig) chosen.router.transport).requiredRevision
                        .compareTo(((AppConfig) raced.router.transport).requiredRevision) < 0) {
                    chosen = raced;
                }
                ManifestEntry refreshed = store.buildDocument(source, manifestBody,
                        System.currentTimeMillis(), chosen);
                String refreshedRevision =
                        ((AppConfig) refreshed.router.transport).requiredRevision;
                // A manifest older than a known requirement is thrown away. The catch below treats
                // it like any other fetch failure.
                if (refreshedRevision.compareTo(minimumVersion) < 0) {
                    throw new IllegalArgumentException("known required downgrade");
                }
                RtspEventHandler.throwIfExpired(deadline);
                // The in-memory entry is recorded once the revision and deadline checks pass,
                // before persistence, so a later fetch can merge from it even if saving fails.
                entries.put(source.locale, refreshed);
                minimumVersion = maxVersion(minimumVersion,
                        highestVersion = maxVersion(highestVersion, refreshedRevision));
                try {
                    if (degraded) {
                        store.storeRecovery(refreshed);
                    } else {
                        store.storeKnown(refreshed);
                    }
                } catch (IOException | IllegalArgumentException notPersisted) {
                    // Status 3 is returned instead of serving a policy that would be lost on
                    // restart.
                    return new NetworkMonitor(3, minimumVersion,
                            null, "required policy not persisted");
                }
                // A local result verified against the old entry is kept only if the refreshed
                // entry describes the same document.
                if (!LegalCache.sameDocument(refreshed, recovered)) {
                    localResult = null;
                }
                recovered = refreshed;
                if (degraded) {
                    // In degraded mode the local body is resolved only now, against the newly
                    // fetched and stored entry.
                    PlaybackControlHolder refreshedState =
                            store.resolveState(refreshed);
                    LegalCache verified = (LegalCache) refreshedState.buffer;
                    if (verified != null) {
                        NetworkMonitor verifiedResult = NetworkMonitor.create(verified,
                                resultValidator, 2);
                        RtspEventHandler.throwIfExpired(deadline);
                        localResult = verifiedResult;
                    }
                }
            } catch (Exception fetchError) {
                // Cancellation takes precedence over any fallback. Otherwise a verified local body
                // is served as status 1, and only then is the bundled baseline tried.
                if (pending.cancelled) {
                    return new NetworkMonitor(6,
                            minimumVersion, null, "cancelled manifest");
                }
                return localResult != null
                        ? new NetworkMonitor(1,
                            minimumVersion, localResult, "verified offline fallback")
                        : bundledFallback(pending, source, recovered, minimumVersion,
                            !degraded && !localUnusable,
                            degraded || localUnusable ? 4 : 2, "manifest unavailable");
            }
        }

        // Here recovered is non-null: it was either fresh or replaced by the fetched manifest.
        if (pending.cancelled) {
            return new NetworkMonitor(6,
                    minimumVersion, null, "cancelled preparation");
        }
        if (localResult != null) {
            return new NetworkMonitor(1,
                    minimumVersion, localResult, "verified cached body");
        }

        // a different manifest entry invalidates the cached reading material
        if (!LegalCache.sameDocument(recovered, lastEntry)
                || !((AppConfig) recovered.router.transport)
                .equals((AppConfig) lastEntry.router.transport)) {
            lastEntry = recovered;
            primaryReading = null;
            secondaryReading = null;
        }

        NetworkMonitor result;
        try {
            // If the second download fails, the first reading stays cached for the next attempt.
            if (primaryReading == null) {
                AppInfo selected = (AppInfo) recovered.router.authority;
                primaryReading = LegalCache.createDocument(selected,
                        fetchLegalBody(selected.url, 131072, deadline));
            }
            if (secondaryReading == null) {
                AppInfo selected = (AppInfo) recovered.router.resolver;
                secondaryReading = LegalCache.createDocument(selected,
                        fetchLegalBody(selected.url, 131072, deadline));
            }
            LegalCache complete = LegalCache.createPair(
                    (AppConfig) recovered.router.transport, primaryReading, secondaryReading);
            NetworkMonitor verifiedResult = NetworkMonitor.create(
                    complete, resultValidator, 1);
            RtspEventHandler.throwIfExpired(deadline);
            try {
                // The body pair is stored against the entry that produced it. Failing to save
                // gives status 3 rather than an unsaved success.
                store.persistBody(recovered, complete);
            } catch (IOException | IllegalArgumentException externallyRaced) {
                return new NetworkMonitor(3,
                        minimumVersion, null, "verified body not persisted");
            }
            RtspEventHandler.throwIfExpired(deadline);
            result = new NetworkMonitor(1,
                    minimumVersion, verifiedResult, "verified body and reading material");
        } catch (Exception readingFailure) {
            // A failure while building or saving reports status 6 when the request was cancelled,
            // 4 when local storage is unusable, and 2 otherwise.
            int status = ((PendingCallback) deadline.player).cancelled ? 6
                    : localUnusable ? 4 : 2;
            result = new NetworkMonitor(
                    status, minimumVersion, null,
                    "body or reading material unavailable");
        }
        // an unavailable body may still be served from the bundled baseline
        return result.state == 2
                ? bundledFallback(pending, source, recovered, minimumVersion,
                        !degraded && !localUnusable, 2, (String) result.third)
                : result;
    }

    /**
     * Clears both requests and executing under the lock, then sends status 2 to each displaced
     * listener outside it. A failing callback is ignored so the next one is still called.
     */
    public final void failPending() {
        ResultCallback active, queued;
        synchronized (stateLock) {
            active = activeRequest == null ? null : activeRequest.listener;
            queued = pendingRequest == null ? null : pendingRequest.listener;
            activeRequest = null;
            pendingRequest = null;
            executing = false;
        }
        NetworkMonitor failed = new NetworkMonitor(
                2, "", null, "executor unavailable");
        if (active != null) {
            try {
                active.onResult(failed);
            } catch (RuntimeException callbackError) {
                // every waiting caller is notified even if one callback fails
            }
        }
        if (queued != null) {
            try {
                queued.onResult(failed);
            } catch (RuntimeException callbackError) {
            }
        }
    }
}
