/*
 * Acts as a single multi-role helper: the int role picks which interfaces the instance really
 * serves, and the payload holds the object those methods cast and work on. One role is a listener
 * set with synchronized add, remove, copy and clear. Others build RTSP-style header maps and
 * responses, or stand as a one-segment index. Still others combine child loaders by their lowest
 * positions, forward RTSP diagnostics to a wrapped media period, or handle DASH time-offset load
 * results. The rest write a size-checked JSON file through AtomicFile, supply EGL objects, or
 * resume a cast session after re-checking that its host is still current. Callers must pair each
 * method with the role and payload it expects.
 */
package app.task;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.pelvilia.receiver.webpage.WebPageModule;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackRequest;
import com.google.android.exoplayer2.source.rtsp.RtcpSenderReportStats;
import com.google.android.exoplayer2.source.rtsp.RtpPacketStats;
import com.google.android.exoplayer2.source.rtsp.RtpReorderingStats;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspDecoderInputQueuedStats;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.source.rtsp.RtspH264AccessUnitReadyStats;
import com.google.android.exoplayer2.source.rtsp.RtspH264AccessUnitStats;
import com.google.android.exoplayer2.source.rtsp.RtspH264RecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriodRecoveryStats;
import com.google.android.exoplayer2.source.rtsp.RtspRtpTrackActivityStats;
import com.google.android.exoplayer2.source.rtsp.RtspSampleReadStats;
import com.google.android.exoplayer2.source.rtsp.RtspTransportFallbackStats;
import com.google.android.exoplayer2.source.rtsp.a_2;
import com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod;
import com.google.android.exoplayer2.util.GlObjectsProvider;
import com.google.android.exoplayer2.util.GlUtil;

import app.cast.SessionControlChannel;
import app.cast.CastReceiver;
import app.cast.dispatch.HeaderSet;
import app.cast.dispatch.BackoffState;
import app.cast.dispatch.ChunkInfo;
import app.cast.dispatch.RtcpFeedbackController;
import app.cast.dispatch.RtspMediaPeriodLoader;
import app.cast.dispatch.RtspDiagnosticsUtil;
import app.cast.dispatch.RtspTrackRegistry;
import app.cast.dispatch.TrackDataLoadable;
import app.cache.net.ReceiverRuntime;
import app.cache.net.RuntimeTask;
import app.cache.net.EventListener;
import app.cache.net.MediaSpan;
import app.cache.net.CastStateMapper;
import app.cache.media.LruMap;
import app.cache.media.PlaylistMediaPeriod;
import app.cache.media.SampleStreamGroup;
import support.Platform;
import app.castplayer.MimeTypes;
import app.castplayer.TextureInfo;
import app.system.ScrollAwareWebView;
import app.system.WebPageSession;
import app.video.DisplaySource;
import audio.AudioCodecRenderer;
import audio.AudioEventTask;
import collect.AccessUnit;
import collect.CollectionCopies;
import collect.CollectionFactory;
import collect.CollectionMap;
import collect.CollectionUtil;
import collect.MediaSession;
import app.segment.SegmentRange;
import loader.LoadCallback;
import loader.Loader;
import loader.Loadable;
import cast.sort.DashSegmentIndex;
import cast.sort.DashSource;
import cast.sort.TimeOffsetTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RuntimeStateHolder implements ViewFactory, DashSegmentIndex, TextureVideoRenderer, RtspDiagnosticsListener, LoadCallback, DisplaySource, GlObjectsProvider {
    // Selects which role this instance plays; the payload's type depends on it.
    public int type;
    /**
     * Each method casts this to the class it needs, so calling a method on an instance built for
     * another role throws ClassCastException; the synchronized methods guard it with this
     * instance's monitor.
     */
    public Object payload;

    /**
     * Builds a holder for any role from a caller-supplied payload, skipping the defaults chosen by
     * the int-only constructor.
     */
    public RuntimeStateHolder(int i, Object obj) {
        this.type = i;
        this.payload = obj;
    }

    /**
     * Shares this instance's monitor with setPayload, hasPayload and releaseIfSame, so a reader
     * never sees a half-finished swap.
     */
    private synchronized void releasePayload() {
        this.payload = null;
    }

    /**
     * Works only when the payload is the LinkedHashSet that the int constructor creates for its
     * default roles.
     */
    private synchronized void clearEntries() {
        ((LinkedHashSet) this.payload).clear();
    }

    /**
     * A null input becomes an empty string. Backslashes are escaped before quotes, so the
     * backslashes added for quotes are not doubled: a"b\c becomes a\"b\\c. Only these two
     * characters are escaped.
     */
    public static String escapeJson(String str) {
        return (str == null ? "" : str).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void ignoreLoad(Loadable loadable, long j, long j2, boolean z) {
    }

    /**
     * Detaching from the parent comes first, so the view leaves the layout before loading stops.
     * Installing a plain WebViewClient replaces the earlier client for any later callbacks, and
     * clearCache(true) also removes the on-disk cache.
     */
    public static void destroyWebView(ScrollAwareWebView scrollAwareWebView) {
        if (scrollAwareWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) scrollAwareWebView.getParent()).removeView(scrollAwareWebView);
        }
        scrollAwareWebView.stopLoading();
        scrollAwareWebView.setWebViewClient(new WebViewClient());
        scrollAwareWebView.clearCache(true);
    }

    /**
     * Builds the JSON by concatenation: string fields go through escapeJson and numeric fields are
     * written raw from the span's label, startMs, durationMs, bufferedMs and endMs. The audio
     * revision is clamped with Math.max, so j = -5 is written as "audioRevision":0 while j = 7
     * stays 7.
     */
    public static String buildLiveAudioStateAck(MediaSpan mediaSpan, String str, long j, String str2, String str3) {
        return "{\"type\":\"live_audio_state_ack\",\"protocol\":\"cast-session/1\",\"sessionId\":\"" + escapeJson(mediaSpan.label) + "\",\"senderGeneration\":" + mediaSpan.startMs + ",\"mediaRevision\":" + mediaSpan.durationMs + ",\"eventSeq\":" + mediaSpan.bufferedMs + ",\"requestId\":\"" + escapeJson(str) + "\",\"receiverGeneration\":" + mediaSpan.endMs + ",\"audioRevision\":" + Math.max(0L, j) + ",\"status\":\"" + escapeJson(str2) + "\",\"errorCode\":\"" + escapeJson(str3) + "\"}";
    }

    /**
     * The name is trimmed and then canonicalized, and the value is trimmed. The payload here is a
     * nested holder whose own payload is the CollectionMap, as set up by the role-11 constructor.
     * Each name maps to a list, so a repeated name keeps every value in the order added instead of
     * replacing the earlier one.
     */
    public void addHeader(String str, String str2) {
        String name = HeaderSet.canonicalName(str.trim());
        String trim = str2.trim();
        RuntimeStateHolder runtimeStateHolder = (RuntimeStateHolder) this.payload;
        // getClass() makes a missing nested holder fail with NullPointerException before any entry
        // is checked or stored.
        runtimeStateHolder.getClass();
        CollectionUtil.checkEntry(name, trim);
        CollectionMap collectionMap = (CollectionMap) runtimeStateHolder.payload;
        Collection collection = (Collection) collectionMap.get(name);
        if (collection == null) {
            collection = new ArrayList();
            collectionMap.put(name, collection);
        }
        collection.add(trim);
    }

    /**
     * A null listener returns false without touching the set, and so does one already present,
     * because LinkedHashSet.add reports duplicates as false.
     */
    public synchronized boolean addItem(EventListener eventListener) {
        return eventListener != null && ((LinkedHashSet) this.payload).add(eventListener);
    }

    // Each line is split at the first colon into a header name and value.
    public void addHeaders(List list) {
        for (int i = 0; i < list.size(); i++) {
            // With limit 2 the regex splits only at the first colon and also drops at most one
            // following whitespace character, so "Range: npt=0:5" gives name "Range" and value
            // "npt=0:5". A line with no colon yields one element and is skipped.
            String[] split = ((String) list.get(i)).split(":\\s?", 2);
            if (split.length == 2) {
                addHeader(split[0], split[1]);
            }
        }
    }

    @Override
    public void onLoadCanceled(Loadable loadable, long j, long j2, boolean z) {
        // No role reacts to cancellation; both branches return without any state change.
        switch (this.type) {
            case 13:
                TrackDataLoadable loadable2 = (TrackDataLoadable) loadable;
                return;
            default:
                return;
        }
    }

    @Override
    public long segmentCount(long j) {
        // Whatever index is asked about, this index reports exactly one segment.
        return 1L;
    }

    @Override
    public long availableSegmentCount(long j, long j2) {
        // Like segmentCount, one segment is always available whatever the two arguments.
        return 1L;
    }

    @Override
    public long firstAvailableSegmentIndex(long j, long j2) {
        // The single segment has index 0, matching firstSegmentIndex.
        return 0L;
    }

    public HeaderSet createLoader() {
        // The loader gets this holder itself, so it sees whatever role and payload this instance
        // has at the time.
        return new HeaderSet(this);
    }

    @Override
    public void onLoadCompleted(Loadable loadable, long j, long j2) {
        // Role 13 ignores completion. Every other role treats the payload as a TimeOffsetTask.
        switch (this.type) {
            case 13:
                TrackDataLoadable loadable2 = (TrackDataLoadable) loadable;
                return;
            default:
                TimeOffsetTask timeOffsetTask = (TimeOffsetTask) this.payload;
                boolean z;
                // Platform.initialized is read under Platform.valueLock so that the value
                // published by another thread is seen.
                synchronized (Platform.valueLock) {
                    z = Platform.initialized;
                }
                // If the platform was not initialized, the completion is treated as a failure: it
                // is logged and the manifest refresh path runs, just as in onLoadError. Otherwise
                // the task is told the offset resolved.
                if (!z) {
                    IOException exception = new IOException(new ConcurrentModificationException());
                    DashSource dashSource = timeOffsetTask.source;
                    dashSource.getClass();
                    Platform.logError("DashMediaSource", "Failed to resolve time offset.", exception);
                    dashSource.refreshManifest(true);
                } else {
                    timeOffsetTask.onResolved();
                }
                return;
        }
    }

    public AccessUnit createResponse() {
        // Expects the CollectionUtil payload set by the role-28 constructor. Its map snapshot and
        // a new CollectionFactory go into the returned AccessUnit.
        Map map = ((CollectionUtil) this.payload).toMap();
        CollectionFactory collectionFactory = new CollectionFactory();
        return new AccessUnit(map, collectionFactory);
    }

    /**
     * Synchronized like the other payload accessors, so releaseIfSame cannot interleave with a
     * swap.
     */
    public synchronized void setPayload(Object obj) {
        this.payload = obj;
    }

    public void resetState() {
        // Role 6 drops its payload reference. Any other role clears the payload as a
        // LinkedHashSet, so this suits only the set-based roles.
        switch (this.type) {
            case 6:
                releasePayload();
                return;
            default:
                clearEntries();
                return;
        }
    }

    public synchronized boolean isEntryEmpty() {
        return ((LinkedHashSet) this.payload).isEmpty();
    }

    /**
     * Compares by identity (==), not equals, so an equal but distinct object returns false.
     */
    public synchronized boolean hasPayload(Object obj) {
        return this.payload == obj;
    }

    public void recordRecoveryEvent(int i, int i2, int i3, String str) {
        // Finds the video track's MIME type by matching the RTCP channel id i against each
        // loader's feedback controller; the search stops at the first match, and with no match the
        // type stays null.
        RtspMediaPeriod rtspPeriod = (RtspMediaPeriod) this.payload;
        RtspBacklogRecoveryPolicy rtspBacklogRecoveryPolicy = rtspPeriod.N;
        String str2 = null;
        int i5 = 0;
        while (true) {
            ArrayList arrayList = rtspPeriod.F;
            if (i5 >= arrayList.size()) {
                break;
            }
            RtcpFeedbackController rtcpFeedbackController = ((RtspMediaPeriodLoader) arrayList.get(i5)).feedback;
            if (rtcpFeedbackController.channelId == i) {
                str2 = rtcpFeedbackController.trackSource.payload.format.sampleMimeType;
                break;
            }
            i5++;
        }
        // A recovery signal goes out only when the period's policy enables it, the transport mode
        // argument is 2 and the matched track's MIME type is video. Otherwise the event is dropped
        // silently.
        if (rtspBacklogRecoveryPolicy.isMediaPeriodRecoverySignalEnabled() && i2 == 2 && MimeTypes.isVideo(str2)) {
            RtspDiagnosticsListener rtspDiagnosticsListener = rtspPeriod.J;
            rtspDiagnosticsListener.getClass();
            // The incremented count is stored back on the period and also placed in the stats, so
            // the first event sent reports 1, the next 2.
            int i6 = rtspPeriod.h0 + 1;
            rtspPeriod.h0 = i6;
            // The -1 values mark counts that were not measured.
            rtspDiagnosticsListener.onRtspMediaPeriodRecoveryRequired(new RtspMediaPeriodRecoveryStats(i, i2, i3, SystemClock.elapsedRealtime(), i6, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, -1, -1, -1, 0, str));
        }
    }

    @Override
    public EGLSurface S(EGLDisplay eGLDisplay, Object obj, int i) throws GlUtil.GlException {
        // Window surface creation is delegated to Platform with all three arguments passed
        // unchanged.
        return Platform.createWindowSurface(eGLDisplay, obj, i);
    }

    public void onAudioSinkError(Exception exc) {
        // The error is always logged. It is also posted to the dispatcher's handler as an
        // AudioEventTask with code 1, but only when a handler is set; without one, the log entry
        // is the only effect.
        Platform.logError("MediaCodecAudioRenderer", "Audio sink error", exc);
        EncryptedPayload eventDispatcher = ((AudioCodecRenderer) this.payload).eventDispatcher;
        Handler handler = (Handler) eventDispatcher.first;
        if (handler != null) {
            handler.post(new AudioEventTask(eventDispatcher, exc, 1));
        }
    }

    @Override
    public long nextAvailableTimeUs(long j, long j2) {
        // No later segment time is ever offered, so callers get C.TIME_UNSET.
        return C.TIME_UNSET;
    }

    @Override
    public SegmentRange segmentRange(long j) {
        // The one segment's range is the payload, returned for any index.
        return (SegmentRange) this.payload;
    }

    public void finishPreparation() {
        PlaylistMediaPeriod mediaPeriod = (PlaylistMediaPeriod) this.payload;
        // Each child reports through here. The method returns early while other children are still
        // pending, and a call that brings the counter to zero or below builds the period's tracks.
        int i = mediaPeriod.pendingPrepareCount - 1;
        mediaPeriod.pendingPrepareCount = i;
        if (i > 0) {
            return;
        }
        SampleStreamGroup[] sampleGroups = mediaPeriod.sampleGroups;
        int i2 = 0;
        // First pass: sizes the flat array by summing every group's track-group count.
        for (SampleStreamGroup sampleGroup : sampleGroups) {
            sampleGroup.ensurePrepared();
            i2 += sampleGroup.trackGroups.length;
        }
        TrackGroupInfo[] trackGroupInfoArr = new TrackGroupInfo[i2];
        int i3 = 0;
        // Second pass: copies track groups in group order. For groups holding 2 and 1 track groups
        // the array becomes [first.0, first.1, second.0], with i3 as the running write index.
        for (SampleStreamGroup sampleGroup2 : mediaPeriod.sampleGroups) {
            sampleGroup2.ensurePrepared();
            int i4 = sampleGroup2.trackGroups.length;
            int i5 = 0;
            while (i5 < i4) {
                sampleGroup2.ensurePrepared();
                trackGroupInfoArr[i3] = sampleGroup2.trackGroups.get(i5);
                i5++;
                i3++;
            }
        }
        // The callback is told only after the combined TrackGroupArray has been stored on the
        // period, so it can read the tracks right away.
        mediaPeriod.trackGroups = new TrackGroupArray(trackGroupInfoArr);
        mediaPeriod.callback.onPeriodPrepared(mediaPeriod);
    }

    /**
     * The identity check and the clear happen under one lock (hasPayload re-enters the same
     * monitor), so only a caller that still holds the current object can release it.
     */
    public synchronized boolean releaseIfSame(Object obj) {
        if (!hasPayload(obj)) {
            return false;
        }
        this.payload = null;
        return true;
    }

    @Override
    public long segmentTimeUs(long j) {
        // The single segment starts at time 0.
        return 0L;
    }

    public synchronized boolean removeItem(EventListener eventListener) {
        // Mirrors addItem: null and absent listeners both return false.
        return eventListener != null && ((LinkedHashSet) this.payload).remove(eventListener);
    }

    @Override
    public void release() {
    }

    public void updateWebPage(WebPageSession webPageSession) {
        // getClass() makes a null module fail with NullPointerException before any field is
        // touched.
        WebPageModule webPageModule = (WebPageModule) this.payload;
        webPageModule.getClass();
        // A session with a format and a pending task becomes the module's fallback channel,
        // wrapped in a new EncryptedPayload.
        if (webPageSession.format != null) {
            if (webPageSession.pendingTask != null) {
                webPageModule.fallbackChannel = new EncryptedPayload(webPageSession);
            }
        }
        // The active channel is cleared only when it is this very session, so another session's
        // active channel is left alone.
        if (webPageModule.activeChannel == webPageSession) {
            webPageModule.activeChannel = null;
        }
    }

    @Override
    public void attachDisplay(ListenerAdapter listenerAdapter) {
        // The refresh rate comes from the held WindowManager's default display at the moment of
        // attaching.
        listenerAdapter.updateRefreshRate(((WindowManager) this.payload).getDefaultDisplay());
    }

    public synchronized void writePersistence(String str) {
        // A null envelope fails fast with IllegalArgumentException before any encoding or file
        // access.
        if (str == null) {
            throw new IllegalArgumentException("persistenceEnvelopeJson must not be null");
        }
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 size must be 1 to 1048576 bytes inclusive. An empty string (0 bytes) and a
        // 1048577-byte string both throw, while a 1048576-byte one is written.
        if (bytes.length <= 0 || bytes.length > 1048576) {
            throw new IllegalArgumentException("Runtime Core persistence size is invalid");
        }
        File parentFile = ((AtomicFile) this.payload).getBaseFile().getParentFile();
        if (parentFile == null) {
            throw new IllegalStateException("Runtime Core persistence directory is unavailable");
        }
        // The second isDirectory check accepts the case where mkdirs returns false because the
        // directory appeared between the first check and mkdirs.
        if (parentFile.isDirectory() || parentFile.mkdirs() || parentFile.isDirectory()) {
            FileOutputStream fileOutputStream = null;
            try {
                // AtomicFile writes to a separate file, and finishWrite installs it as the base
                // file. The bytes are flushed before that, so the committed file holds the full
                // envelope.
                fileOutputStream = ((AtomicFile) this.payload).startWrite();
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
                ((AtomicFile) this.payload).finishWrite(fileOutputStream);
            } catch (IOException e) {
                // failWrite runs only when startWrite returned a stream; if startWrite itself
                // throws, there is nothing to discard. Either way the IOException is rethrown as
                // IllegalStateException.
                if (fileOutputStream != null) {
                    ((AtomicFile) this.payload).failWrite(fileOutputStream);
                }
                throw new IllegalStateException("Runtime Core persistence write failed", e);
            }
        } else {
            throw new IllegalStateException("Runtime Core persistence directory is unavailable");
        }
    }

    @Override
    public long segmentIndexAt(long j, long j2) {
        return 0L;
    }

    /**
     * The copy is taken under the lock, so callers can iterate it while listeners are added or
     * removed. It keeps insertion order.
     */
    public synchronized ArrayList copyEntries() {
        return new ArrayList((LinkedHashSet) this.payload);
    }

    public void resumeSession() {
        // The host is reconciled first and then checked. If it is no longer current for this
        // generation and receiver, nothing else happens.
        RuntimeTask runtimeTask = (RuntimeTask) this.payload;
        ReceiverRuntime.reconcileHost((ReceiverRuntime) runtimeTask.target, runtimeTask.generation, (CastReceiver) runtimeTask.request);
        RuntimeTask runtimeTask2 = (RuntimeTask) this.payload;
        if (ReceiverRuntime.isCurrentHost((ReceiverRuntime) runtimeTask2.target, runtimeTask2.generation, (CastReceiver) runtimeTask2.request)) {
            RuntimeTask runtimeTask3 = (RuntimeTask) this.payload;
            Context context = (Context) runtimeTask3.surface;
            // With no Context, the network wait is skipped and the receiver starts at once.
            if (context != null) {
                ReceiverRuntime receiverRuntime = (ReceiverRuntime) runtimeTask3.target;
                long j = runtimeTask3.generation;
                CastReceiver castReceiver = (CastReceiver) runtimeTask3.request;
                long token = 0L;
                boolean registered = false;
                // The current-host check and the registration share the runtime's monitor, so a
                // host made stale in between cannot register. If it does not register, the token
                // stays 0.
                synchronized (receiverRuntime) {
                    if (receiverRuntime.isCurrent(j, castReceiver)) {
                        token = receiverRuntime.networkWait.register(j, castReceiver);
                        registered = true;
                    }
                }
                // Only a still-current host waits for the network.
                if (registered) {
                    receiverRuntime.networkMonitor.whenAvailable(context, new BufferNode(receiverRuntime, token, j, castReceiver));
                }
                RuntimeTask runtimeTask4 = (RuntimeTask) this.payload;
                // The host is checked again after the wait is set up. If it went stale meanwhile,
                // the pending attach for this token is cleared and the receiver is not started.
                if (!ReceiverRuntime.isCurrentHost((ReceiverRuntime) runtimeTask4.target, runtimeTask4.generation, (CastReceiver) runtimeTask4.request)) {
                    ReceiverRuntime.clearPendingAttach((ReceiverRuntime) ((RuntimeTask) this.payload).target, token);
                    return;
                }
            }
            // The receiver to start is the second element of the task's callback pair; the first
            // is checked non-null through getClass().
            EncryptedPayload encryptedPayload = (EncryptedPayload) ((RuntimeTask) this.payload).callback;
            CastStateMapper castStateMapper = (CastStateMapper) encryptedPayload.first;
            castStateMapper.getClass();
            ((CastReceiver) encryptedPayload.second).start();
        }
    }

    public boolean isLiveAudioCommand(String str) {
        // Calling equals on the literal means a missing "type" field (null) simply gives false.
        return "live_audio_state_command".equals(SessionControlChannel.readStringField(str, "type"));
    }

    @Override
    public void onChildPrepared(ViewFactory viewFactory) {
        // The parent period, not the prepared child, is what the period's callback receives.
        PlaylistMediaPeriod mediaPeriod = (PlaylistMediaPeriod) this.payload;
        mediaPeriod.callback.onChildPrepared(mediaPeriod);
    }

    @Override
    public long getBufferedPositionUs() {
        // Takes the minimum buffered position over children, skipping Long.MIN_VALUE. For 5000000,
        // MIN_VALUE and 3000000 the result is 3000000. If every child reports MIN_VALUE, or there
        // are no children, MIN_VALUE is returned.
        ViewFactory[] viewFactoryArr = (ViewFactory[]) this.payload;
        long j = Long.MAX_VALUE;
        for (ViewFactory viewFactory : viewFactoryArr) {
            long position = viewFactory.getBufferedPositionUs();
            if (position != Long.MIN_VALUE) {
                j = Math.min(j, position);
            }
        }
        if (j == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return j;
    }

    @Override
    public boolean isReady() {
        // Readiness is reported unconditionally, whatever the children's state.
        return true;
    }

    @Override
    public boolean isLoading() {
        // Reports true as soon as any child is loading.
        for (ViewFactory viewFactory : (ViewFactory[]) this.payload) {
            if (viewFactory.isLoading()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public EGLSurface j(EGLContext eGLContext, EGLDisplay eGLDisplay, int[] iArr) throws GlUtil.GlException {
        // Placeholder surface creation goes through Platform with the arguments unchanged.
        return Platform.createPlaceholderSurface(eGLContext, eGLDisplay, iArr);
    }

    @Override
    public EGLContext k(EGLDisplay eGLDisplay, int i, int[] iArr) throws GlUtil.GlException {
        // The held EGLContext (EGL_NO_CONTEXT for role 29) is passed as the first argument to
        // Platform.createContext.
        return Platform.createContext((EGLContext) this.payload, eGLDisplay, i, iArr);
    }

    @Override
    public void onFirstDecodableVideoAccessUnitReady(RtspH264AccessUnitStats rtspH264AccessUnitStats) {
        // Like most callbacks below, this one forwards the stats to the listener the wrapped
        // period holds. getClass() makes a missing listener throw NullPointerException instead of
        // dropping the event.
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onFirstDecodableVideoAccessUnitReady(rtspH264AccessUnitStats);
    }

    @Override
    public void onFirstRtpPacketReceived(RtpPacketStats rtpPacketStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onFirstRtpPacketReceived(rtpPacketStats);
    }

    @Override
    public void onH264AccessUnitCorrupted(RtspH264RecoveryStats rtspH264RecoveryStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onH264AccessUnitCorrupted(rtspH264RecoveryStats);
    }

    @Override
    public void onH264AccessUnitDroppedUntilIdr(RtspH264RecoveryStats rtspH264RecoveryStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onH264AccessUnitDroppedUntilIdr(rtspH264RecoveryStats);
    }

    @Override
    public void onH264AccessUnitReady(RtspH264AccessUnitReadyStats rtspH264AccessUnitReadyStats) {
        RtspMediaPeriod rtspPeriod = (RtspMediaPeriod) this.payload;
        boolean z = rtspPeriod.O;
        // A chunk is recorded only when the period's flag is on, the sample time is set and the
        // period's lock object exists. All three are checked before the list is touched.
        if (z) {
            int i = rtspH264AccessUnitReadyStats.trackId;
            long j = rtspH264AccessUnitReadyStats.sampleTimeUs;
            long j2 = rtspH264AccessUnitReadyStats.rtpTimestamp;
            if (z && j != C.TIME_UNSET) {
                Object lock = rtspPeriod.P;
                if (lock != null) {
                    synchronized (lock) {
                        ArrayList arrayList = rtspPeriod.Q;
                        arrayList.getClass();
                        arrayList.add(new ChunkInfo(j, j2, i));
                        // Keep only the most recent 256 entries.
                        while (arrayList.size() > 256) {
                            // Removing index 0 drops the oldest entry first, so after the add the
                            // list holds the 256 most recent chunks.
                            arrayList.remove(0);
                        }
                        SparseIntArray sparseIntArray = rtspPeriod.R;
                        sparseIntArray.getClass();
                        // Once a unit is ready for this track, its entry in the period's per-track
                        // sparse array is deleted.
                        sparseIntArray.delete(i);
                    }
                }
            }
        }
        RtspDiagnosticsListener rtspDiagnosticsListener = rtspPeriod.J;
        // Unlike the other forwarders, this one checks for a null listener and skips the call
        // rather than throwing.
        if (rtspDiagnosticsListener != null) {
            rtspDiagnosticsListener.onH264AccessUnitReady(rtspH264AccessUnitReadyStats);
        }
    }

    @Override
    public void onH264WaitForIdrEnded(RtspH264RecoveryStats rtspH264RecoveryStats) {
        RtspMediaPeriod rtspPeriod = (RtspMediaPeriod) this.payload;
        // The period's static hook runs before the listener is told, as it also does for the
        // queue-reset callbacks.
        RtspMediaPeriod.v(rtspPeriod);
        RtspDiagnosticsListener rtspDiagnosticsListener = rtspPeriod.J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onH264WaitForIdrEnded(rtspH264RecoveryStats);
    }

    @Override
    public void onH264WaitForIdrStarted(RtspH264RecoveryStats rtspH264RecoveryStats) {
        RtspMediaPeriod rtspPeriod = (RtspMediaPeriod) this.payload;
        RtspMediaPeriod.v(rtspPeriod);
        RtspDiagnosticsListener rtspDiagnosticsListener = rtspPeriod.J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onH264WaitForIdrStarted(rtspH264RecoveryStats);
    }

    @Override
    public void onH264WaitForIdrTimedOut(RtspH264RecoveryStats rtspH264RecoveryStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onH264WaitForIdrTimedOut(rtspH264RecoveryStats);
    }

    @Override
    public void onRtcpFeedbackSendFailed(RtcpFeedbackRequest rtcpFeedbackRequest, Exception exc) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtcpFeedbackSendFailed(rtcpFeedbackRequest, exc);
    }

    @Override
    public void onRtcpFeedbackThrottled(RtcpFeedbackRequest rtcpFeedbackRequest) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtcpFeedbackThrottled(rtcpFeedbackRequest);
    }

    @Override
    public void onRtcpFirSent(RtcpFeedbackRequest rtcpFeedbackRequest) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtcpFirSent(rtcpFeedbackRequest);
    }

    @Override
    public void onRtcpPliSent(RtcpFeedbackRequest rtcpFeedbackRequest) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtcpPliSent(rtcpFeedbackRequest);
    }

    @Override
    public void onRtcpSenderReport(RtcpSenderReportStats rtcpSenderReportStats) {
        // Sender reports go to RtspDiagnosticsUtil with this holder rather than straight to the
        // listener.
        RtspDiagnosticsUtil.onSenderReport(this, rtcpSenderReportStats);
    }

    @Override
    public void onRtpPacketDequeued(RtpPacketStats rtpPacketStats, RtpReorderingStats rtpReorderingStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtpPacketDequeued(rtpPacketStats, rtpReorderingStats);
    }

    @Override
    public void onRtpPacketDropped(RtpPacketStats rtpPacketStats, RtpReorderingStats rtpReorderingStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtpPacketDropped(rtpPacketStats, rtpReorderingStats);
    }

    @Override
    public void onRtpPacketReceived(RtpPacketStats rtpPacketStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtpPacketReceived(rtpPacketStats);
    }

    @Override
    public void onRtpReorderingQueueReset(RtpReorderingStats rtpReorderingStats) {
        RtspMediaPeriod rtspPeriod = (RtspMediaPeriod) this.payload;
        RtspMediaPeriod.v(rtspPeriod);
        // The period is updated with the reset track's id before the listener sees the event.
        rtspPeriod.B(rtpReorderingStats.trackId);
        RtspDiagnosticsListener rtspDiagnosticsListener = rtspPeriod.J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtpReorderingQueueReset(rtpReorderingStats);
        // After forwarding, a recovery request is considered with reason 4. recordRecoveryEvent
        // sends it only for a video track in transport mode 2.
        recordRecoveryEvent(rtpReorderingStats.trackId, rtpReorderingStats.transportMode, 4, "rtp_reordering_queue_reset");
    }

    @Override
    public void onRtspBacklogQueueReset(RtspBacklogRecoveryStats rtspBacklogRecoveryStats) {
        RtspMediaPeriod rtspPeriod = (RtspMediaPeriod) this.payload;
        RtspMediaPeriod.v(rtspPeriod);
        rtspPeriod.B(rtspBacklogRecoveryStats.trackId);
        RtspDiagnosticsListener rtspDiagnosticsListener = rtspPeriod.J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtspBacklogQueueReset(rtspBacklogRecoveryStats);
        // Unlike the reordering reset, the reason here is taken from the stats, not fixed.
        recordRecoveryEvent(rtspBacklogRecoveryStats.trackId, rtspBacklogRecoveryStats.transportMode, rtspBacklogRecoveryStats.reason, "rtsp_backlog_queue_reset");
    }

    @Override
    public void onRtspDecoderInputQueued(RtspDecoderInputQueuedStats rtspDecoderInputQueuedStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtspDecoderInputQueued(rtspDecoderInputQueuedStats);
    }

    @Override
    public void onRtspMediaPeriodRecoveryRequired(RtspMediaPeriodRecoveryStats rtspMediaPeriodRecoveryStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtspMediaPeriodRecoveryRequired(rtspMediaPeriodRecoveryStats);
    }

    @Override
    public void onRtspRtpTrackActivity(RtspRtpTrackActivityStats rtspRtpTrackActivityStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtspRtpTrackActivity(rtspRtpTrackActivityStats);
    }

    @Override
    public void onRtspSampleRead(RtspSampleReadStats rtspSampleReadStats) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onRtspSampleRead(rtspSampleReadStats);
    }

    @Override
    public void onTransportFallback(RtspTransportFallbackStats rtspTransportFallbackStats) {
        // Transport fallback is handled by RtspDiagnosticsUtil with this holder, like sender
        // reports.
        RtspDiagnosticsUtil.onTransportFallback(this, rtspTransportFallbackStats);
    }

    @Override
    public void onTransportReady(int i, int i2, String str) {
        RtspDiagnosticsListener rtspDiagnosticsListener = ((RtspMediaPeriod) this.payload).J;
        rtspDiagnosticsListener.getClass();
        rtspDiagnosticsListener.onTransportReady(i, i2, str);
    }

    @Override
    public long segmentDurationUs(long j, long j2) {
        // The one segment's duration is the second argument, returned unchanged.
        return j2;
    }

    /** A single segment index starts at segment 0. */
    @Override
    public long firstSegmentIndex() {
        return 0L;
    }

    /** A single segment index lists its one segment explicitly. */
    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public BackoffState onLoadError(Loadable loadable, long j, long j2, IOException iOException, int i) {
        switch (this.type) {
            case 13:
                TrackDataLoadable loadable2 = (TrackDataLoadable) loadable;
                // For role 13 the registry is inspected and its connection read when not closed,
                // but nothing else follows.
                if (!((RtspTrackRegistry) this.payload).closed) {
                    a_2 connection = ((RtspTrackRegistry) this.payload).connection;
                }
                return Loader.DONT_RETRY;
            default:
                // For the time-offset role the failure is logged and the manifest refresh runs
                // with true, as in the failed path of onLoadCompleted.
                DashSource dashSource = ((TimeOffsetTask) this.payload).source;
                dashSource.getClass();
                Platform.logError("DashMediaSource", "Failed to resolve time offset.", iOException);
                dashSource.refreshManifest(true);
                return Loader.DONT_RETRY;
        }
    }

    @Override
    public TextureInfo s(int i, int i2, int i3) throws GlUtil.GlException {
        // A framebuffer is created for the texture id, and the result pairs the id and framebuffer
        // with the other two arguments unchanged.
        int framebuffer = Platform.createFramebuffer(i);
        return new TextureInfo(i, framebuffer, i2, i3);
    }

    @Override
    public long getMinReadPositionUs() {
        // Same minimum-over-children rule as getBufferedPositionUs, skipping children that report
        // Long.MIN_VALUE.
        ViewFactory[] viewFactoryArr = (ViewFactory[]) this.payload;
        long j = Long.MAX_VALUE;
        for (ViewFactory viewFactory : viewFactoryArr) {
            long t = viewFactory.getMinReadPositionUs();
            if (t != Long.MIN_VALUE) {
                j = Math.min(j, t);
            }
        }
        if (j == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return j;
    }

    @Override
    public long getReadDiscontinuityUs() {
        // No discontinuity is ever reported.
        return 0L;
    }

    // Keeps loading the children that lag behind until none of them makes progress.
    @Override
    public boolean continueLoadingAll(long j) {
        boolean z;
        boolean z2 = false;
        do {
            long minReadPositionUs = getMinReadPositionUs();
            // When no child has a position left, the loop ends and returns whether any earlier
            // pass made progress.
            if (minReadPositionUs == Long.MIN_VALUE) {
                return z2;
            }
            ViewFactory[] viewFactoryArr = (ViewFactory[]) this.payload;
            z = false;
            for (ViewFactory viewFactory : viewFactoryArr) {
                long t = viewFactory.getMinReadPositionUs();
                // A child is asked to load if it is the laggard at the minimum or its position is
                // already at or before j. With children at 2 s, 5 s and MIN_VALUE and j = 3 s,
                // only the first one loads. The outer loop repeats while any child returned true.
                if (t == minReadPositionUs || (t != Long.MIN_VALUE && t <= j)) {
                    z |= viewFactory.continueLoadingAll(j);
                }
            }
            z2 |= z;
        } while (z);
        return z2;
    }

    @Override
    public void reevaluateBuffer(long j) {
        // Each child reevaluates its buffer with the same position, in array order.
        for (ViewFactory viewFactory : (ViewFactory[]) this.payload) {
            viewFactory.reevaluateBuffer(j);
        }
    }

    public RuntimeStateHolder(int i) {
        this.type = i;
        // Chooses the default payload for the role. Role 11 wraps a role-27 holder whose
        // CollectionMap is what addHeader fills. Role 8 starts with an LruMap created with
        // argument 5. Role 29 starts with EGL_NO_CONTEXT. Every role not listed gets the
        // LinkedHashSet that the listener methods expect.
        switch (i) {
            case 8:
                this.payload = new LruMap(5);
                return;
            case 10:
                this.payload = new SparseArray();
                return;
            case 11:
                this.payload = new RuntimeStateHolder(27);
                return;
            case 19:
                this.payload = new CopyOnWriteArrayList();
                return;
            case 27:
                this.payload = new CollectionMap();
                return;
            case 29:
                this.payload = EGL14.EGL_NO_CONTEXT;
                return;
            default:
                this.payload = new LinkedHashSet();
                return;
        }
    }

    public RuntimeStateHolder(Context context) {
        this.type = 16;
        // The null check comes before any file setup, so a null context throws
        // IllegalArgumentException and leaves the payload unset.
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                // The application context is used when available, and the given context otherwise.
                context = applicationContext;
            }
            // The file goes in the no-backup files directory on API 21 and later, or in
            // files/no_backup on older versions, under a screen-runtime subdirectory. That
            // subdirectory is created on demand by writePersistence.
            this.payload = new AtomicFile(new File(new File(Build.VERSION.SDK_INT >= 21 ? context.getNoBackupFilesDir() : new File(context.getFilesDir(), "no_backup"), "screen-runtime"), "runtime-core-v1.json"));
            return;
        }
        throw new IllegalArgumentException("context must not be null");
    }

    public RuntimeStateHolder(MediaSession mediaSession) {
        this.type = 14;
        this.payload = CollectionCopies.copyOf(mediaSession);
    }

    public RuntimeStateHolder(int i, String str, String str2) {
        // The role-11 constructor prepares the nested header map first. Headers are then added in
        // order: User-Agent, CSeq from i, and Session only when str2 is not null.
        this(11);
        addHeader("User-Agent", str);
        addHeader("CSeq", String.valueOf(i));
        if (str2 != null) {
            addHeader("Session", str2);
        }
    }

    public RuntimeStateHolder(CollectionUtil collectionUtil) {
        // Goes through the role-only constructor, which sets no payload, and then stores the
        // CollectionUtil that createResponse reads.
        this(28, false);
        this.payload = collectionUtil;
    }

    public RuntimeStateHolder(int i, boolean z) {
        // Only the role is set; the payload stays null until a caller assigns one, and the boolean
        // is not used.
        this.type = i;
    }
}
