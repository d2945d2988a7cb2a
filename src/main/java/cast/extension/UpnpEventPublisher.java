/*
 * Publishes UPnP GENA property-change events to subscribers of AVTransport, rendering-control and
 * cast-extension services. Player callbacks funnel into scheduleNotify, which throttles sends and
 * selects live AVTransport subscriptions. enqueueNotify keeps one pending DlnaTask per
 * subscription id in the NotifyQueue, and sendNotify writes an HTTP NOTIFY request whose body
 * comes from buildEventXml. The subscription list and counters are guarded by the publisher's
 * monitor, and expired subscriptions are purged whenever the list is read.
 */
package cast.extension;

import app.cast.CastLog;
import app.capability.CanvasState;
import app.revision.RevisionMark;
import app.cast.timer.DispatchTask;
import app.cache.net.MediaSpan;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackDecision;
import app.capability.PlaybackSession;
import app.capability.PlayerListener;
import app.capability.MediaStats;
import app.capability.SeekResult;
import app.capability.SessionConfig2;
import app.capability.VideoFormat;
import app.capability.ViewportConfig;
import app.legal.ManifestIndex;
import errors.PlaybackError;
import snapshot.InfoSnapshot;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import rtp.h264.NotifyQueue;
import pritetia.upload.EventSession;

public final class UpnpEventPublisher implements PlayerListener {
    public final PlaybackSession player;
    public final CastLog log;
    public final EventSession metadataProvider;
    public final AdaptiveCodecFactory volumeState;
    /**
     * Guarded by this publisher's monitor; entries leave it through unsubscribe, expiry purging or
     * stop.
     */
    public final ArrayList<EventSubscription> subscriptions;
    public final ScheduledExecutorService scheduler;
    public final NotifyQueue notifyQueue;
    public long cachedTime;
    public int rejectedCount;
    public int changeCount;
    public int failureCount;
    public long lastNotifyTime;
    /**
     * Set when a deferred notify is scheduled so further calls inside the 200 ms window return
     * early; stop clears it.
     */
    public boolean notifyScheduled;
    public long stateVersion;
    public boolean stateLoaded;
    public ScheduledExecutorService workerExecutor;
    public RevisionMark canvasState;

    public UpnpEventPublisher(final PlaybackSession streamPlayer,
                              final EventSession sessionResolver,
                              final AdaptiveCodecFactory volumeController,
                              final CastLog castLog) {
        this.subscriptions = new ArrayList<EventSubscription>();
        this.notifyQueue = new NotifyQueue(2);
        // The single-threaded scheduler runs the deferred notify tasks queued by scheduleNotify.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new CastThreadFactory(0));
        this.player = streamPlayer;
        this.metadataProvider = sessionResolver;
        this.volumeState = volumeController;
        // A null log is replaced by a CastLog instance so later debug and warn calls need no null
        // checks.
        this.log = ((castLog != null) ? castLog : new CastLog(false));
    }

    // Expiry time for a timeout value whose seconds follow the first '-'; falls back to 30 minutes.
    public static long parseExpiry(final String timeoutHeader) {
        long now;
        long timeoutMs;
        try {
            // Parses everything after the first '-', or the whole string when there is none:
            // "Second-1800" gives 1800 s, so the result is now + 1,800,000 ms; "Second-infinite"
            // or a null header lands in the fallback.
            final long seconds = Long.parseLong(timeoutHeader.substring(timeoutHeader.indexOf(45) + 1));
            now = System.currentTimeMillis();
            // Zero or negative seconds are raised to 1, so the expiry is at least one second
            // ahead.
            timeoutMs = Math.max(1L, seconds) * 1000L;
        } catch (final Exception ex) {
            now = System.currentTimeMillis();
            timeoutMs = 1_800_000L;
        }
        return now + timeoutMs;
    }

    public synchronized void unsubscribe(final String sid) {
        for (final EventSubscription s : this.subscriptions) {
            if (s.sid.equals(sid)) {
                s.active = false;
                this.notifyQueue.cancel(sid);
                // Breaking right after the removal keeps the for-each iterator from advancing over
                // the modified list.
                this.subscriptions.remove(s);
                break;
            }
        }
    }

    public synchronized void stop() {
        if (!this.subscriptions.isEmpty()) {
            this.log.debug("dlna-gena", "clear", "subscriptions=" + this.subscriptions.size());
        }
        for (final EventSubscription s : this.subscriptions) {
            // Marking each subscription inactive makes enqueueNotify skip any reference still held
            // elsewhere.
            s.active = false;
        }
        this.subscriptions.clear();
        this.notifyScheduled = false;
        this.resetState();
        if (this.workerExecutor != null) {
            this.workerExecutor.shutdownNow();
        }
        // After shutdown, scheduleNotify's deferred schedule call is rejected and ignored.
        this.scheduler.shutdownNow();
        this.notifyQueue.shutdown();
    }

    public synchronized SubscriptionStats getStats() {
        // Purging first limits the subscription count to unexpired entries.
        this.removeExpired();
        // queuedCount reads the queue executor's backlog directly.
        return new SubscriptionStats(this.subscriptions.size(), this.rejectedCount,
                this.changeCount, this.failureCount, this.notifyQueue.executor.getQueue().size(),
                this.notifyQueue.capacity, this.notifyQueue.cancelledCount(),
                this.notifyQueue.threadCount(), this.notifyQueue.oldestEntryMs(), this.notifyQueue.newestEntryMs());
    }

    public synchronized String buildCanvasEventXml() {
        final RevisionMark current = this.canvasState;
        // With no canvas state the event carries an empty group id and revision 0.
        final String groupId = (current == null) ? "" : current.canvasId;
        final long revision = (current == null) ? 0L : current.revision;
        // Returned as a bare property set, not wrapped in LastChange like the AVTransport and
        // rendering events.
        return new StringBuilder(384).append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">")
                .append("<e:property><ImageCanvasGroupId>").append(escapeXml(groupId))
                .append("</ImageCanvasGroupId></e:property>")
                .append("<e:property><ImageCanvasRevision>").append(revision)
                .append("</ImageCanvasRevision></e:property>")
                .append("</e:propertyset>").toString();
    }

    @Override
    public void onPlaybackStateChanged(final int playbackState) {
        this.scheduleNotify();
    }

    @Override
    public void onAppInfoChanged(final PlaybackError timeline) {
        this.scheduleNotify();
    }

    @Override
    public void onSeekResult(final SeekResult positionEvent) {
        final String details = "source=" + positionEvent.source + " phase=" + positionEvent.phase
                + " positionMs=" + positionEvent.positionMs + " durationMs=" + positionEvent.durationMs
                + " targetMs=" + positionEvent.targetMs + " label=" + positionEvent.label
                + " thread=" + Thread.currentThread().getName()
                + " subscribers=";
        final int subscribers;
        // The details string is built before taking the lock; only the subscriber count, which
        // also purges expired entries, needs the monitor.
        synchronized (this) {
            subscribers = this.getAvTransportSubscriptions().size();
        }
        this.log.debug("dlna-gena", "position-notify", details + subscribers);
        this.scheduleNotify();
    }

    @Override
    public void onSpan(final MediaSpan captionEvent) {
    }

    @Override
    public void onAttempt(final ViewportConfig trackEvent) {
    }

    @Override
    public void onChannel(final SessionConfig2 bufferEvent) {
    }

    @Override
    public void onMetadata(final InfoSnapshot metadataEvent) {
    }

    @Override
    public void onSearchMode(final MediaStats mediaChangeEvent) {
    }

    @Override
    public void onSource(final MediaSource2 sourceChangeEvent) {
    }

    @Override
    public void onManifest(final ManifestIndex rendererEvent) {
        CastHelpers.dispatchPlaybackState(this, rendererEvent);
    }

    @Override
    public boolean accept(final PlaybackError controlEvent) {
        return false;
    }

    @Override
    public void onManifestInfo(final ManifestIndex callbackEvent, final PlaybackError controlEvent) {
        CastHelpers.dispatchIfActive(this, callbackEvent, controlEvent);
    }

    @Override
    public boolean acceptManifest(final ManifestIndex callbackEvent, final PlaybackError controlEvent) {
        return CastHelpers.canHandleEvent(this, callbackEvent, controlEvent);
    }

    @Override
    public void onTarget(final VideoFormat timelineChangeEvent) {
    }

    @Override
    public void onManifestAttempt(final ManifestIndex stateEvent, final ViewportConfig capabilityEvent,
                                final CanvasState secondaryPlaybackState) {
        CastHelpers.dispatchIfEnabled(this, stateEvent, capabilityEvent);
    }

    /**
     * Not synchronized itself; getStats, onSeekResult and scheduleNotify reach it while holding
     * this publisher's lock. An expiry equal to the current time already counts as expired, and
     * the iterator's remove allows deletion while looping.
     */
    public void removeExpired() {
        final long now = System.currentTimeMillis();
        final Iterator<EventSubscription> it = this.subscriptions.iterator();
        while (it.hasNext()) {
            final EventSubscription s = it.next();
            if (s.expiryTime <= now) {
                s.active = false;
                this.notifyQueue.cancel(s.sid);
                it.remove();
            }
        }
    }

    public ArrayList getAvTransportSubscriptions() {
        this.removeExpired();
        final ArrayList result = new ArrayList();
        for (final EventSubscription s : this.subscriptions) {
            // Matching is a lowercase substring test, so any service type containing AVTransport
            // in any letter case qualifies.
            if (containsIgnoreCase(s.serviceType, "avtransport")) {
                result.add(s);
            }
        }
        return result;
    }

    public ArrayList getCastExtensionSubscriptions() {
        this.removeExpired();
        final ArrayList result = new ArrayList();
        for (final EventSubscription s : this.subscriptions) {
            if (containsIgnoreCase(s.serviceType, "cast-extension")) {
                result.add(s);
            }
        }
        return result;
    }

    // Sends at most one batch per 200 ms; calls in between schedule a single deferred run.
    public void scheduleNotify() {
        ArrayList targets = null;
        long delayMs = 0L;
        synchronized (this) {
            final long now = System.currentTimeMillis();
            // lastNotifyTime starts at 0, so the first call sends at once. Example: a last send at
            // 1000 ms and a call at 1150 ms give elapsed 150, so a run is deferred by 50 ms; a
            // call at 1250 ms sends immediately.
            final long elapsed = now - this.lastNotifyTime;
            if (elapsed >= 200L) {
                this.lastNotifyTime = now;
                targets = this.getAvTransportSubscriptions();
            } else {
                if (this.notifyScheduled) {
                    return;
                }
                this.notifyScheduled = true;
                delayMs = 200L - elapsed;
            }
        }
        // Targets are enqueued after leaving the publisher's monitor, so only the queue's own lock
        // is held while enqueueing.
        if (targets == null) {
            try {
                // If stop has shut the scheduler down, the rejection is swallowed and no deferred
                // run happens.
                this.scheduler.schedule(new DispatchTask(27, this), Math.max(1L, delayMs),
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ex) {
            }
            return;
        }
        this.enqueueAll(targets);
    }

    public void enqueueAll(final ArrayList targets) {
        for (final Object targetObj : targets) {
            this.enqueueNotify((EventSubscription) targetObj);
        }
    }

    public void enqueueNotify(final EventSubscription subscription) {
        // Inactive subscriptions, such as ones already unsubscribed or expired, are skipped.
        if (subscription == null || !subscription.active) {
            return;
        }
        final NotifyQueue queue = this.notifyQueue;
        final String sid = subscription.sid;
        final DlnaTask task = new DlnaTask(this, subscription, 6);
        // A null or empty id cannot key the pending table, so nothing is queued.
        if (sid == null || sid.length() == 0) {
            return;
        }
        // One pending entry per subscription: a newer task replaces a queued one, a full table drops it.
        synchronized (queue.lock) {
            // Once the queue's executor is shut down, every new task is dropped and counted.
            if (queue.executor.isShutdown()) {
                queue.droppedCount += 1L;
            } else {
                // Example: with capacity 2 and ids A and B pending, a new task for A only replaces
                // A's entry, while one for C is dropped and counted.
                final TaskSlot pending = (TaskSlot) ((HashMap) queue.pending).get(sid);
                if (pending != null) {
                    // replacedCount rises only when the slot still held an entry.
                    if (pending.entry != null) {
                        queue.replacedCount += 1L;
                    }
                    pending.entry = task;
                } else if (((HashMap) queue.pending).size() >= queue.capacity) {
                    queue.droppedCount += 1L;
                } else {
                    final TaskSlot created = new TaskSlot();
                    ((HashMap) queue.pending).put(sid, created);
                    // If submission is refused, the slot is removed again so the id is not blocked
                    // from later enqueueing.
                    if (!queue.submit(sid, created, task)) {
                        ((HashMap) queue.pending).remove(sid);
                    }
                }
            }
        }
    }

    public boolean sendNotify(final EventSubscription subscription, final String callback) {
        boolean success = false;
        Socket socket = null;
        try {
            final URI uri = URI.create(callback);
            final String host = uri.getHost();
            // A callback without a host returns false without counting a failure; malformed URIs
            // throw and are counted below.
            if (host == null || host.isEmpty()) {
                return false;
            }
            // A callback without an explicit port uses 80, and an empty path is sent as /; the raw
            // query, if any, is appended after '?'.
            final int port = (uri.getPort() < 0) ? 80 : uri.getPort();
            final String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty()) ? "/" : uri.getRawPath();
            final String query = (uri.getRawQuery() != null && uri.getRawQuery().length() > 0) ? ("?" + uri.getRawQuery()) : "";
            final String body = this.buildEventXml(subscription.serviceType);
            // Content-Length counts these UTF-8 bytes, matching the UTF-8 writer used for the
            // body.
            final byte[] bodyBytes = body.getBytes("UTF-8");
            socket = new Socket();
            // Connect waits at most 1500 ms and reads time out after 3000 ms; no response is read
            // before closing.
            socket.connect(new InetSocketAddress(host, port), 1500);
            socket.setSoTimeout(3000);
            final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            out.write("NOTIFY " + path + query + " HTTP/1.1\r\n");
            out.write("HOST: " + host + ":" + port + "\r\n");
            out.write("CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n");
            out.write("NT: upnp:event\r\n");
            out.write("NTS: upnp:propchange\r\n");
            out.write("SID: " + subscription.sid + "\r\n");
            // nextSequence returns the current value and then increments, so the log below reports
            // sequence - 1 as the number just sent.
            out.write("SEQ: " + subscription.nextSequence() + "\r\n");
            out.write("Content-Length: " + bodyBytes.length + "\r\n");
            out.write("Connection: close\r\n");
            out.write("\r\n");
            out.write(body);
            out.flush();
            this.log.debug("dlna-gena", "notify",
                    "sid=" + subscription.sid + " callback=" + host + ":" + port + path + query
                            + " bytes=" + bodyBytes.length + " seq=" + (subscription.sequence - 1L));
            success = true;
        } catch (Exception error) {
            // The failure counter shares the publisher's monitor with the other counters read by
            // getStats.
            synchronized (this) {
                ++this.failureCount;
            }
            // The error message is flattened to one line so it cannot split the log entry.
            this.log.warn("dlna-gena", "notify-failed",
                    "sid=" + subscription.sid + " callback=" + callback + " error=" + error.getClass().getSimpleName()
                            + " message=" + sanitizeLine(error.getMessage()));
        } finally {
            // Closing in finally releases the socket on success and failure alike.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
        }
        return success;
    }

    public String buildEventXml(final String serviceType) {
        String innerXml = "";
        if (containsIgnoreCase(serviceType, "avtransport")) {
            final MediaSource2 currentMedia = this.player.getCurrentMedia();
            final PlaybackDecision snapshot = this.player.getPlaybackDecision();
            final String uri = (currentMedia != null) ? currentMedia.uri : "";
            final String title = (currentMedia != null && currentMedia.title != null) ? currentMedia.title : "";
            final String mimeType = (currentMedia != null && currentMedia.mimeType != null) ? currentMedia.mimeType : "";
            final boolean isImage = currentMedia != null && currentMedia.type == MediaType.IMAGE;
            // Remote sources report a duration of 0 regardless of the player's duration.
            final long durationMs = snapshot.useRemoteSource ? 0L : this.player.getDuration();
            final long relativeMs;
            synchronized (this.player) {
                relativeMs = this.player.positionMs;
            }
            final int state = this.player.getPlaybackState();
            final float speed = this.player.getPlaybackSpeed();
            String metadata = this.metadataProvider.payloadFor(currentMedia);
            if (currentMedia != null && metadata.length() == 0 && uri != null && !uri.isEmpty()) {
                final String upnpClass = currentMedia.type == MediaType.IMAGE ? "object.item.imageItem"
                        : ((currentMedia.type == MediaType.AUDIO) ? "object.item.audioItem" : "object.item.videoItem");
                final String resTitle = title.isEmpty() ? uri : title;
                final String resMime = mimeType.isEmpty() ? "*/*" : mimeType;
                metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"0\" restricted=\"1\"><dc:title>" + escapeXml(resTitle) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class><res protocolInfo=\"http-get:*:" + escapeXml(resMime) + ":*\">" + escapeXml(uri) + "</res></item></DIDL-Lite>";
            }
            // Images report STOPPED even in state 5, which otherwise maps to PLAYING; unlisted
            // states fall back to TRANSITIONING.
            final String transportState = (this.player.getCurrentMedia() == null) ? "NO_MEDIA_PRESENT"
                    : ((isImage && state == 5) ? "STOPPED"
                    : (state == 5) ? "PLAYING"
                    : ((state == 4 || state == 2 || state == 3) ? "TRANSITIONING"
                    : (state == 6) ? "PAUSED_PLAYBACK"
                    : ((state == 7 || state == 8 || state == 1 || state == 9 || state == 10) ? "STOPPED" : "TRANSITIONING")));
            // Example: a non-image in state 5 with allowsPrefetch true and requiresBuffering false
            // gives Play,Stop,Seek; Pause is offered only in state 5 with requiresBuffering, and
            // an empty URI gives just Stop.
            final String transportActions = (uri.length() > 0) ? ((!isImage && state != 6) ? (snapshot.allowsPrefetch ? ((state == 5) ? (snapshot.requiresBuffering ? "Play,Pause,Stop,Seek" : "Play,Stop,Seek") : "Play,Stop,Seek") : ((state == 5) ? (snapshot.requiresBuffering ? "Play,Pause,Stop" : "Play,Stop") : "Play,Stop")) : "Play,Stop") : "Stop";
            // The metadata is escaped here into an attribute and escaped again as part of
            // LastChange, so '<' reaches the subscriber as &amp;lt;.
            innerXml = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\">"
                    + "<InstanceID val=\"0\">"
                    + "<TransportState val=\"" + transportState + "\"/>"
                    + "<TransportStatus val=\"OK\"/>"
                    + "<AVTransportURI val=\"" + escapeXml(uri) + "\"/>"
                    + "<AVTransportURIMetaData val=\"" + escapeXml(metadata) + "\"/>"
                    + "<NumberOfTracks val=\"" + ((uri.length() > 0) ? "1" : "0") + "\"/>"
                    + "<CurrentTrackDuration val=\"" + DlnaUtils.formatDuration(durationMs) + "\"/>"
                    + "<CurrentTrackURI val=\"" + escapeXml(uri) + "\"/>"
                    + "<CurrentTrackMetaData val=\"" + escapeXml(metadata) + "\"/>"
                    + "<RelativeTimePosition val=\"" + DlnaUtils.formatDuration(relativeMs) + "\"/>"
                    + "<AbsoluteTimePosition val=\"" + DlnaUtils.formatDuration(relativeMs) + "\"/>"
                    + "<CurrentPlayMode val=\"NORMAL\"/>"
                    + "<PossiblePlaybackStorageMedia val=\"NETWORK\"/>"
                    + "<PossibleRecordStorageMedia val=\"NOT_IMPLEMENTED\"/>"
                    + "<RecordMediumWriteStatus val=\"NOT_IMPLEMENTED\"/>"
                    + "<TransportPlaySpeed val=\"" + DlnaUtils.formatFloat(speed) + "\"/>"
                    + "<CurrentTransportActions val=\"" + transportActions + "\"/>"
                    + "</InstanceID></Event>";
        } else if (containsIgnoreCase(serviceType, "rendering")) {
            int volume;
            final AdaptiveCodecFactory volumeController = this.volumeState;
            // Volume comes from the controller's mode field, read under its monitor; mute comes
            // from isEnabled.
            synchronized (volumeController) {
                volume = volumeController.mode;
            }
            final boolean mute = this.volumeState.isEnabled();
            innerXml = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\">"
                    + "<InstanceID val=\"0\">"
                    + "<Volume channel=\"Master\" val=\"" + volume + "\"/>"
                    + "<Mute channel=\"Master\" val=\"" + (mute ? "1" : "0") + "\"/>"
                    + "</InstanceID></Event>";
        } else if (containsIgnoreCase(serviceType, "cast-extension")) {
            // Cast-extension events skip the LastChange wrapper below.
            return this.buildCanvasEventXml();
        }
        // Any other service type gets a LastChange with an empty body.
        return "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
                + "<e:property><LastChange>" + escapeXml(innerXml) + "</LastChange></e:property>"
                + "</e:propertyset>";
    }

    public void resetState() {
        // Clears cached canvas and time data; stop calls this while holding the publisher lock.
        ++this.stateVersion;
        this.stateLoaded = false;
        this.canvasState = null;
        this.cachedTime = 0L;
    }

    public static boolean containsIgnoreCase(final String value, final String needle) {
        // Only the value is lowercased, so needles must already be lowercase, as every one passed
        // in this class is.
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    public static String sanitizeLine(final String value) {
        // Carriage returns and line feeds become spaces so a message stays on one log line.
        return (value == null) ? "" : value.replace('\r', ' ').replace('\n', ' ').trim();
    }

    public static String escapeXml(final String value) {
        if (value == null) {
            return "";
        }
        // & is replaced first so the entities added by later replacements are not escaped twice:
        // "<a&b>" becomes &lt;a&amp;b&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
