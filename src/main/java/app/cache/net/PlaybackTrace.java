/*
 * Keeps a bounded per-source trace of playback milestones and republishes it as an immutable
 * FrameTiming snapshot after each change. A session is bound to a device id taken from the media
 * item's uri. restart wipes the events and one-shot keys, then records the opening event.
 * recordPlayEvent and markFirstFramePresented call restart themselves when no session exists yet
 * or when a different non-empty uri arrives. Readers use the volatile snapshot instead of the
 * mutable public fields.
 */
package app.cache.net;

import app.capability.MediaSource2;

import java.util.ArrayList;
import java.util.HashSet;

public final class PlaybackTrace {
    public final CastStateMapper clock;
    public String deviceId;
    public String sourceInfo;
    public String label;
    public long startMs;
    public long sessionStartWallMs;
    public long sessionStartNanoMs;
    public long lastEventMs;
    /**
     * Holds QueueStatus entries, oldest first, kept at no more than 80 by recordEvent.
     */
    public final ArrayList events;
    /**
     * Event keys already reported in this session; it keeps ui.first_frame_presented to one entry
     * per session until restart clears it.
     */
    public final HashSet reportedKeys;
    /**
     * Each change replaces this with a new FrameTiming rather than editing it, so a reader on
     * another thread gets one consistent copy of the fields and events without locking.
     */
    public volatile FrameTiming snapshot;

    public PlaybackTrace() {
        CastStateMapper clock = new CastStateMapper();
        deviceId = "";
        sourceInfo = "";
        label = "";
        events = new ArrayList();
        reportedKeys = new HashSet();
        // An empty snapshot gives readers a non-null value before the first session starts.
        snapshot = new FrameTiming("", "", "", 0L, 0L, 0L, 0L, new QueueStatus[0]);
        this.clock = clock;
    }

    public static String escapeJson(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; for example a"b becomes a\"b. Null is treated as empty.
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    public final void recordEvent(long wallMs, long nanoMs, long monotonicMs, long sequence, String key, String detail) {
        // An event with the same key and detail as the last one is dropped, with a null detail
        // counting as empty, so repeated callbacks do not fill the buffer.
        if (!events.isEmpty()) {
            QueueStatus last = (QueueStatus) events.get(events.size() - 1);
            if (last.title.equals(key) && last.detail.equals(detail == null ? "" : detail)) {
                return;
            }
        }
        // At 80 entries the oldest is removed before adding, so the list stays at most 80 long.
        if (events.size() >= 80) {
            events.remove(0);
        }
        // max keeps lastEventMs from moving backwards when an event carries an older wall time.
        lastEventMs = Math.max(lastEventMs, wallMs);
        events.add(new QueueStatus(wallMs, nanoMs, monotonicMs, sequence, key, detail));
        publishSnapshot();
    }

    public final synchronized void updateLabel(long startPositionMs, String label) {
        this.label = label;
        startMs = Math.max(0L, startPositionMs);
        publishSnapshot();
    }

    public final synchronized void restart(MediaSource2 item, String resolvedUrl, long startPositionMs, String event, String detail) {
        // The device id is the item's uri, or empty when the item or its uri is null; later calls
        // compare against it to decide whether a new session is needed.
        String nextDeviceId = item == null ? "" : (item.uri == null ? "" : item.uri);
        deviceId = nextDeviceId;
        sourceInfo = item == null || item.type == null ? "" : String.valueOf(item.type);
        label = resolvedUrl;
        startMs = Math.max(0L, startPositionMs);
        sessionStartWallMs = System.currentTimeMillis();
        sessionStartNanoMs = System.nanoTime() / 1000000L;
        lastEventMs = sessionStartWallMs;
        events.clear();
        reportedKeys.clear();
        // The opening event carries the session start times, so it is the first entry and
        // lastEventMs equals the session start.
        recordEvent(sessionStartWallMs, sessionStartNanoMs, sessionStartWallMs, sessionStartNanoMs, event, detail);
    }

    public final void publishSnapshot() {
        snapshot = new FrameTiming(deviceId, sourceInfo, label, startMs, sessionStartWallMs, sessionStartNanoMs, lastEventMs, (QueueStatus[]) events.toArray(new QueueStatus[events.size()]));
    }

    public final synchronized void markFirstFramePresented(String detail, MediaSource2 source) {
        String requestedDeviceId = source == null ? "" : (source.uri == null ? "" : source.uri);
        // With no session yet, or with a non-empty source uri that differs from the current one, a
        // new session starts with the first-frame event as its opening entry.
        if (sessionStartWallMs <= 0L || (requestedDeviceId.length() > 0 && deviceId.length() > 0 && !deviceId.equals(requestedDeviceId))) {
            restart(source, "", 0L, "ui.first_frame_presented", detail);
            // Marking the key here makes a second call in the same session return early below.
            reportedKeys.add("ui.first_frame_presented");
            return;
        }
        // HashSet.add returns false when the key is already present, so only the first call per
        // session records.
        if (!reportedKeys.add("ui.first_frame_presented")) {
            return;
        }
        long wallTime = System.currentTimeMillis();
        long monotonicMs = System.nanoTime() / 1000000L;
        recordEvent(wallTime, monotonicMs, wallTime, monotonicMs, "ui.first_frame_presented", detail);
    }

    public final synchronized void recordPlayEvent(String key, String detail, MediaSource2 source) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (sessionStartWallMs <= 0L) {
            restart(source, "", 0L, key, detail);
            return;
        }
        String requestedDeviceId = source == null ? "" : (source.uri == null ? "" : source.uri);
        // An empty uri on either side counts as the same session, so the event is appended instead
        // of restarting.
        if (requestedDeviceId.length() > 0 && deviceId.length() > 0 && !deviceId.equals(requestedDeviceId)) {
            restart(source, "", 0L, key, detail);
            return;
        }
        long wallTime = System.currentTimeMillis();
        long monotonicMs = System.nanoTime() / 1000000L;
        recordEvent(wallTime, monotonicMs, wallTime, monotonicMs, key, detail);
    }

    public final synchronized void recordPlayEventForDevice(String key, String detail, MediaSource2 source) {
        String requestedDeviceId = source == null ? "" : (source.uri == null ? "" : source.uri);
        // Unlike recordPlayEvent, a mismatched or empty source is dropped rather than restarting,
        // so this only appends to the session already bound to that uri.
        if (deviceId.length() == 0 || requestedDeviceId.length() == 0 || !deviceId.equals(requestedDeviceId)) {
            return;
        }
        recordPlayEvent(key, detail, source);
    }
}
