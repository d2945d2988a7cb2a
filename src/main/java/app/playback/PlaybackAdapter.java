/*
 * One final class plays many unrelated roles. Which constructor built it decides the role, and
 * kind records it. The roles include a MediaCodec wrapper, a subtitle cue index, a trimmed line
 * reader, an extractor selector, audio processor chains, a clock-anchor synchronizer, a
 * service-worker settings holder, a device-description builder, an external playback driver, a
 * socket message handler, a frame pipeline front and session-controller callbacks. The slots
 * primary, secondary and tertiary hold different types in each role, and every method casts them
 * to what its own role expects. A method called on an instance built for another role can
 * therefore fail with ClassCastException or NullPointerException.
 */
package app.playback;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerController;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.pelvilia.receiver.airplay.IdentityLoader;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.pelvilia.receiver.player.exolegacy.SonicAudioProcessor;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.jalrobex.labi.cast.receiver.LabiReceiverApplication;
import com.jalrobex.labi.cast.receiver.MainActivity;

import app.update.DispatchRunnable;
import app.update.MediaItemCard;
import app.update.UpdateCheckTask;
import app.task.ExtractorOutputHost;
import app.task2.PositionTracker;
import app.cast.ReceiverEndpoint;
import app.cast.SessionControlChannel;
import app.cast.PlaybackStats;
import app.cast.OperationKey;
import app.cast.OperationResult;
import app.cast.ProjectionSession;
import app.cast.IdSequence;
import app.cache.net.CastStatus;
import app.cache.net.DisplayInfo;
import app.cache.net.LoadOptions;
import app.cache.net.ExternalPlaybackStatus;
import app.cache.net.LoadRequest;
import app.cache.net.LanEndpoint;
import app.cache.net.PlaybackCommand;
import app.cache.net.ReceiverRuntime;
import app.cache.net.RuntimeSessionBridge;
import app.cache.net.SessionController;
import app.mirror.SharedSlot;
import app.mirror.InterfaceOwner;
import app.mirror.MirrorSession;
import app.mirror.ReceiverContext;
import app.mirror.KeyPair2;
import app.mirror.MirrorStatus;
import app.capability.SeekSource;
import app.capability.PlaybackSession;
import app.capability.MediaSourceBuilder;
import app.capability.MediaSource2;
import app.capability.MediaType;
import app.capability.PlaybackCapabilities;
import app.capability.PlaybackEpoch;
import app.capability.SessionFlags;
import app.capability.ChannelResult;
import app.cast.timer.PointerOverlayView;
import app.cast.timer.TaskRunnable;
import app.castplayer.Util;
import app.castplayer.Assertions;
import app.castplayer.ByteHolder;
import app.castplayer.TextureInfo;
import app.player.ui.PlayerView;
import app.player.ui.FrameProcessor;
import app.player.ui.PlaybackControlHolder;
import app.subtitle.ReceiverSurface;
import app.subtitle.CueRecord;
import app.render.RenderTarget;
import app.render.ClockListener;
import app.render.SessionCore;
import app.render.FrameDelivery;
import app.render.FrameSource;
import app.render.FrameTask;
import app.output.PacketSink;
import input.BufferedExtractorInput;
import app.media.MediaResult;
import app.media.RenderListenerAdapter;
import app.subtitle.CueEntry;
import app.codec.FrameRenderSink;
import audio.AdmissionPolicy;
import app.queue.TaskQueue;
import com.google.android.exoplayer2.audio.AudioProcessor;
import app.audio.PassThroughProcessor;
import app.audio.FinalProcessor;
import app.audio.ProcessorHost;
import app.audio.ProcessorCallback;
import app.webfeature.FeatureFlags;
import app.webfeature.FeatureRegistry;
import app.webfeature.ServiceWorkerBridge;
import app.webfeature.WebViewBridge;
import app.webfeature.ServiceWorkerSettingsAdapter;
import app.crypto.CryptoSample;
import app.system.MessageSender;
import app.system.NavigationQueue;
import app.system.KeyedCommand;
import app.system.StateCheckTask;
import app.overlay.OverlayRootView;
import app.image.ImageRenderer;
import app.runtime.control.RequestContext;
import playback.events.FormatBuilder;
import outbound.WebSocketSession;
import outbound.SessionHandler;
import cast.extension.PlaybackSourceHolder;
import cast.extension.GenerationGuard;
import cast.extension.CastLogSink;
import cast.extension.DlnaUtils;
import cast.extension.RegistryEntry;
import cast.extension.MediaRoute;
import cast.extension.PlaybackProgress;
import cast.sort.OrderingComparator;
import commands.ExtractorBinder;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;

/**
 * Each interface method works only on an instance whose constructor filled the slots that method
 * casts. Only dispatchCommand, queueInput, onPositionUpdate and onCommandComplete look at kind;
 * every other method assumes the caller picked the right instance.
 */
public final class PlaybackAdapter implements CodecChannel, ReceiverSurface, SessionHandler, RenderTarget, ClockListener, PlaybackSourceHolder, ExtractorBinder, MediaResult, com.google.android.exoplayer2.source.ProgressiveMediaExtractor {
    /**
     * Set once by each constructor and never changed; the int constructor also uses it to decide
     * which objects go into the slots.
     */
    public final int kind;
    /**
     * The meaning of each slot depends on kind, and several methods reassign slots after
     * construction: consume replaces the Format, hasNextLine keeps its lookahead in tertiary,
     * prepareExtractor records the chosen extractor, and release and releaseImage clear slots.
     */
    public Object primary, secondary, tertiary;

    /**
     * Generic constructor; note the argument order, which puts the first object in tertiary, the
     * second in primary and the third in secondary.
     */
    public PlaybackAdapter(int i, Object obj, Object obj2, Object obj3) {
        this.kind = i;
        this.tertiary = obj;
        this.primary = obj2;
        this.secondary = obj3;
    }

    /**
     * Generic constructor with the slots in natural order (primary, secondary, tertiary) and the
     * kind passed last.
     */
    public PlaybackAdapter(Object obj, Serializable serializable, Object obj2, int i) {
        this.kind = i;
        this.primary = obj;
        this.secondary = serializable;
        this.tertiary = obj2;
    }

    /**
     * Kind 20 stores the player, overlay and pointer views twice, in the generic slots and in the
     * named fields declared below.
     */
    public PlaybackAdapter(PlayerView playerView, OverlayRootView overlayRootView, PointerOverlayView pointerOverlayView, ImageRenderer imageRenderer) {
        this.kind = 20;
        this.primary = playerView;
        this.secondary = overlayRootView;
        this.tertiary = pointerOverlayView;
        this.view = playerView;
        this.overlay = overlayRootView;
        this.pointerOverlay = pointerOverlayView;
    }

    /** Kind 20 (a player attachment): the slots under the names CastReceiver reads. */
    public Object view, overlay, pointerOverlay;

    /** Kind 23 (the extension service's command state): the reserved invite and the pending live-mode request. */
    public Object inviteSlot, pendingRequest;

    /**
     * Looper.myLooper() is the calling thread's looper, so this instance must be built on a thread
     * that has one for the Handler to be usable. The callback receives this adapter before the
     * constructor returns.
     */
    public PlaybackAdapter(ProcessorHost processorHost) {
        this.kind = 12;
        this.tertiary = processorHost;
        this.primary = new Handler(Looper.myLooper());
        this.secondary = new ProcessorCallback(this);
    }

    public PlaybackAdapter(byte[] bArr, byte[] bArr2, Resolution dimensions) {
        this.kind = 1;
        this.primary = bArr;
        this.secondary = bArr2;
        // A null size becomes Resolution.EMPTY.
        Resolution dimensions2 = Resolution.EMPTY;
        if (dimensions == null) {
            dimensions = dimensions2;
        }
        this.tertiary = dimensions;
    }

    /**
     * The chain is the caller's processors followed by a pass-through stage and a final stage; for
     * example, three processors give a five-entry array with the added stages at indexes 3 and 4.
     * secondary and tertiary keep direct references to those two stages.
     */
    public PlaybackAdapter(AudioProcessor[] audioProcessorArr) {
        this.kind = 11;
        PassThroughProcessor passThroughProcessor = new PassThroughProcessor();
        FinalProcessor finalProcessor = new FinalProcessor();
        int length = audioProcessorArr.length;
        AudioProcessor[] audioProcessorArr2 = new AudioProcessor[length + 2];
        this.primary = audioProcessorArr2;
        System.arraycopy(audioProcessorArr, 0, audioProcessorArr2, 0, length);
        this.secondary = passThroughProcessor;
        this.tertiary = finalProcessor;
        audioProcessorArr2[length] = passThroughProcessor;
        audioProcessorArr2[length + 1] = finalProcessor;
    }

    /**
     * The LinkedHashMap keeps insertion order; tertiary starts as the shared immutable empty map
     * and primary points to another adapter.
     */
    public PlaybackAdapter(PlaybackAdapter playbackAdapter) {
        this.kind = 3;
        this.secondary = new LinkedHashMap();
        this.tertiary = Collections.emptyMap();
        this.primary = playbackAdapter;
    }

    /**
     * A Format that carries only the sample MIME type; attach hands it to the sink, and consume
     * may later swap it for a copy with a new subsample offset.
     */
    public PlaybackAdapter(String str) {
        this.kind = 25;
        FormatBuilder formatBuilder = new FormatBuilder();
        formatBuilder.sampleMimeType = str;
        this.primary = new Format(formatBuilder);
    }

    /**
     * Codecs below API 21 have no per-index buffer getters, so the buffer arrays are cached here.
     * On 21 and above secondary and tertiary stay null, and the getters ask the codec directly.
     */
    public PlaybackAdapter(MediaCodec mediaCodec) {
        this.kind = 27;
        this.primary = mediaCodec;
        if (Util.SDK_INT < 21) {
            this.secondary = mediaCodec.getInputBuffers();
            this.tertiary = mediaCodec.getOutputBuffers();
        }
    }

    /**
     * startPlayback submits work for frameSource; the second source and the shared processor go
     * into the SessionCore that start, pause, resume and render drive.
     */
    public PlaybackAdapter(FrameSource frameSource, FrameSource frameSource2, FrameProcessor frameProcessor) {
        this.kind = 13;
        this.primary = frameSource;
        this.secondary = new SessionCore(frameSource2, frameProcessor);
        this.tertiary = frameProcessor;
    }

    /**
     * The random id becomes the prefix of every endpoint and operation id that
     * buildExternalSession creates, so ids from different instances do not collide. A null runtime
     * is rejected after the id is generated.
     */
    public PlaybackAdapter(ReceiverRuntime receiverRuntime) {
        this.kind = 4;
        this.tertiary = UUID.randomUUID().toString();
        if (receiverRuntime != null) {
            this.primary = receiverRuntime;
            this.secondary = "AirPlay";
            return;
        }
        throw new IllegalArgumentException("host/source");
    }

    /**
     * Both strings pass through RequestContext.requireNonEmpty with the field names used in its
     * messages.
     */
    public PlaybackAdapter(RequestContext requestContext, String str2, String str3) {
        this.kind = 7;
        this.primary = requestContext;
        this.secondary = RequestContext.requireNonEmpty(str2, "targetOperationId");
        this.tertiary = RequestContext.requireNonEmpty(str3, "reasonCode");
    }

    /**
     * secondary keeps each cue's start and end in list order, and tertiary holds every time sorted
     * for the index methods. For example, cues (0, 2000) and (1000, 3000) give secondary [0, 2000,
     * 1000, 3000] and tertiary [0, 1000, 2000, 3000].
     */
    public PlaybackAdapter(ArrayList arrayList) {
        this.kind = 9;
        this.primary = Collections.unmodifiableList(new ArrayList(arrayList));
        this.secondary = new long[arrayList.size() * 2];
        for (int i = 0; i < arrayList.size(); i++) {
            CueEntry cueEntry = (CueEntry) arrayList.get(i);
            long[] jArr = (long[]) this.secondary;
            int i2 = i * 2;
            jArr[i2] = cueEntry.startUs;
            jArr[i2 + 1] = cueEntry.endUs;
        }
        long[] jArr2 = (long[]) this.secondary;
        long[] copyOf = Arrays.copyOf(jArr2, jArr2.length);
        this.tertiary = copyOf;
        Arrays.sort(copyOf);
    }

    /**
     * Pushed-back lines in the deque are served before anything read from the reader; tertiary
     * later holds the one-line lookahead.
     */
    public PlaybackAdapter(ArrayDeque arrayDeque, BufferedReader bufferedReader) {
        this.kind = 8;
        this.secondary = arrayDeque;
        this.primary = bufferedReader;
    }

    /**
     * secondary later holds the extractor that prepareExtractor chooses, and tertiary the most
     * recent input.
     */
    public PlaybackAdapter(ExtractorsFactory extractorsFactory) {
        this.kind = 2;
        this.primary = extractorsFactory;
    }

    /**
     * Kinds 15, 18, 23 and 24 get their own setup, and any other value gets a two-stage audio
     * chain.
     */
    public PlaybackAdapter(int i) {
        this.kind = i;
        switch (i) {
            case 15:
                // Clock-sync role: the policy in primary holds the learned offset; secondary and
                // tertiary are the two anchors and stay null until the first nonnegative timestamp
                // arrives.
                this.primary = new AdmissionPolicy(2);
                return;
            case 18:
                FeatureFlags featureFlags = FeatureRegistry.flags;
                if (featureFlags.supportsNative()) {
                    ServiceWorkerController serviceWorkerController = ServiceWorkerBridge.currentController();
                    this.primary = serviceWorkerController;
                    this.secondary = null;
                    // The first lookup is retried once when it returns null; the settings are then
                    // taken from whichever controller that produced.
                    if (serviceWorkerController == null) {
                        this.primary = ServiceWorkerBridge.currentController();
                    }
                    this.tertiary = ServiceWorkerBridge.settingsOf((ServiceWorkerController) this.primary);
                    return;
                } else if (featureFlags.supportsCompat()) {
                    // On the compatibility path primary stays null and the boundary controller
                    // goes in secondary, so code for this kind must not assume primary is set.
                    this.primary = null;
                    ServiceWorkerControllerBoundaryInterface serviceWorkerController2 = WebViewBridge.provider.getServiceWorkerController();
                    this.secondary = serviceWorkerController2;
                    this.tertiary = new ServiceWorkerSettingsAdapter(serviceWorkerController2.getServiceWorkerWebSettings());
                    return;
                } else {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
            case 23:
                // Extension-service state: the progress starts at PlaybackProgress.EMPTY, the
                // counter at 0 and the other references at null, all swappable without locks.
                this.primary = new AtomicReference(PlaybackProgress.EMPTY);
                this.secondary = new AtomicLong();
                this.tertiary = new AtomicReference();
                this.inviteSlot = new AtomicReference();
                this.pendingRequest = new AtomicReference();
                return;
            case 24:
                return;
            default:
                // Other kinds get the pass-through stage followed by the sonic stage, kept both
                // individually and as a two-entry array.
                PassThroughProcessor passThroughProcessor = new PassThroughProcessor();
                this.primary = passThroughProcessor;
                SonicAudioProcessor sonicAudioProcessor = new SonicAudioProcessor();
                this.secondary = sonicAudioProcessor;
                this.tertiary = new AudioProcessor[]{passThroughProcessor, sonicAudioProcessor};
                return;
        }
    }

    private final void logNothing(String str) {
    }

    /**
     * Null gives an empty string. The ampersand is replaced first, so the entities added by the
     * later replacements are not escaped again; for example, "a<b" becomes "a&lt;b", not
     * "a&amp;lt;b". Only these three characters are replaced.
     */
    public static String escapeXml(String str) {
        return str == null ? "" : str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * j2 is divided by 1000 before it is compared with the tracker's result. For example, a mapped
     * position of 5,000,000 and j2 = 6,500,000,000 differ by 1,500,000, which is within the
     * 2,000,000 limit, so 5,000,000 is returned. With j2 = 8,000,000,000 the gap is 3,000,000 and
     * a discontinuity is thrown. A negative mapping is reported as overflow.
     */
    public static long toMediaTimeUs(long j, long j2, PositionTracker positionTracker) {
        if (j < 0) {
            throw new IllegalArgumentException("negative media PTS");
        }
        long positionFor = positionTracker.positionFor(j);
        if (positionFor < 0) {
            throw new IllegalArgumentException("media PTS overflow");
        } else if (Math.abs(positionFor - (j2 / 1000)) <= 2000000) {
            return positionFor;
        } else {
            throw new IllegalArgumentException("media clock discontinuity");
        }
    }

    // Keeps the given anchor while it still maps the timestamp within 2 s of the clock; otherwise starts a new one.
    public static PositionTracker resolveAnchor(long j, long j2, PositionTracker positionTracker) {
        // Unlike toMediaTimeUs, this method receives a clock that its callers have already divided
        // by 1000.
        if (positionTracker != null) {
            long positionFor = positionTracker.positionFor(j);
            if (positionFor >= 0 && Math.abs(positionFor - j2) <= 2000000) {
                return positionTracker;
            }
        }
        // A fresh tracker is seeded with the timestamp and the clock plus 80000; for example, j =
        // 900000 and j2 = 10,000,000 pass 10,080,000.
        return new PositionTracker(j, j2 + 80000, (byte) 0);
    }

    /**
     * The service's elements are emitted as serviceType, serviceId, controlURL, eventSubURL,
     * SCPDURL, even though the id comes first in the parameter list.
     */
    public static String buildUpnpService(String serviceId, String serviceType, String controlUrl, String eventUrl, String scpdUrl) {
        return ReceiverConstants.appendTwoAndGet(scpdUrl, "</SCPDURL></service>", ReceiverConstants.builderOfFive("<service><serviceType>", serviceType, "</serviceType><serviceId>", serviceId, "</serviceId><controlURL>").append(controlUrl).append("</controlURL><eventSubURL>").append(eventUrl).append("</eventSubURL><SCPDURL>"));
    }

    /**
     * The status carries only the session id and the state; durations, position and rate are zero,
     * both flags are false and the epoch token is 0. The timestamp is System.nanoTime() / 1000, a
     * monotonic microsecond count, not wall time.
     */
    public static ExternalPlaybackStatus simpleStatus(LoadRequest loadRequest, int state) {
        return new ExternalPlaybackStatus(loadRequest.sessionId, state, 0.0, 0.0, 0.0, 0.0, false, false, System.nanoTime() / 1000, 0L);
    }

    @Override
    public boolean acceptInit(WebSocketSession webSocketSession, Object obj) {
        KeyedCommand keyedCommand = (KeyedCommand) obj;
        boolean z = false;
        // Returns true only when the sender is not stopped, the session flags are ready and the
        // ready message is queued with a result of 1. The sender's ready flag records the outcome,
        // and onMessage checks it before scheduling state checks.
        if (!((MessageSender) this.tertiary).stopped && ((SessionFlags) this.primary).isReady()) {
            MessageSender messageSender = (MessageSender) this.tertiary;
            if (webSocketSession.enqueue(messageSender.buildMessage("ready", true, null)) == 1) {
                z = true;
            }
            messageSender.ready = z;
            z = ((MessageSender) this.tertiary).ready;
        }
        return z;
    }

    /**
     * Clock-sync role. getPlaybackPositionUs runs first, which can set the primary anchor or
     * throw. A sample counts only if the position is nonnegative, j2 lies in (0, j3], j3 - j2 is
     * at most 100,000,000, the error is within ±250,000 and j2 is newer than the last accepted
     * sample.
     */
    public synchronized void adjustClockOffset(long j, long j2, long j3) {
        AdmissionPolicy admissionPolicy = (AdmissionPolicy) this.primary;
        long playbackPositionUs = getPlaybackPositionUs(j, j3);
        long j4 = (j2 / 1000) - playbackPositionUs;
        if (playbackPositionUs >= 0 && j2 > 0 && j2 <= j3 && j3 - j2 <= 100000000 && Math.abs(j4) <= 250000 && j2 > admissionPolicy.lastSampleUs) {
            admissionPolicy.lastSampleUs = j2;
            long j5 = admissionPolicy.lastAdjustUs;
            // Adjustments are rate-limited to one per 50,000,000 of j3, although lastSampleUs has
            // already moved. The error is clamped to ±80,000 and the offset moves at most 1000
            // toward it. For example, offset 0 with error 5000 becomes 1000; error -200,000 clamps
            // to -80,000 and the offset steps to -1000.
            if (j5 == 0 || j3 - j5 >= 50000000) {
                long max = Math.max(-80000L, Math.min(80000L, j4));
                long j7 = admissionPolicy.offsetUs;
                admissionPolicy.offsetUs = Math.max(-1000L, Math.min(1000L, max - j7)) + j7;
                admissionPolicy.lastAdjustUs = j3;
            }
        }
    }

    @Override
    public void attach(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput, IdSequence idSequence) {
        // The adjuster must be stored here before consume runs, because consume checks it for
        // null. The format is set on the new sink at once, so the sink has a format before the
        // first sample.
        this.secondary = timestampAdjuster;
        idSequence.nextId();
        idSequence.checkGenerated();
        PacketSink s = extractorOutput.s(idSequence.detail, 5);
        this.tertiary = s;
        s.setFormat((Format) this.primary);
    }

    @Override
    public void consume(ByteHolder byteHolder) {
        Assertions.checkStateNotNull((TimestampAdjuster) this.secondary);
        TimestampAdjuster timestampAdjuster = (TimestampAdjuster) this.secondary;
        long lastAdjustedUs;
        synchronized (timestampAdjuster) {
            long c = timestampAdjuster.c;
            lastAdjustedUs = c != C.TIME_UNSET ? c + timestampAdjuster.b : timestampAdjuster.c();
        }
        long offsetUs = ((TimestampAdjuster) this.secondary).d();
        // Samples are dropped while either timestamp is still unset.
        if (lastAdjustedUs != C.TIME_UNSET && offsetUs != C.TIME_UNSET) {
            Format format = (Format) this.primary;
            // When the adjuster's offset differs from the format's, a copy with the new offset is
            // built and given to the sink before the sample, so the sink sees the format change
            // first.
            if (offsetUs != format.subsampleOffsetUs) {
                FormatBuilder formatBuilder = new FormatBuilder(format);
                formatBuilder.subsampleOffsetUs = offsetUs;
                Format format2 = new Format(formatBuilder);
                this.primary = format2;
                ((PacketSink) this.tertiary).setFormat(format2);
            }
            // The holder's remaining bytes form one sample, committed at offset 0 with no crypto
            // data.
            int bytesLeft = byteHolder.bytesLeft();
            ((PacketSink) this.tertiary).appendData(bytesLeft, byteHolder);
            ((PacketSink) this.tertiary).commitSample(lastAdjustedUs, 1, bytesLeft, 0, null);
        }
    }

    @Override
    public void attachSession(ReceiverEndpoint receiverEndpoint) {
        ((GenerationGuard) this.primary).onEvent(receiverEndpoint, (MediaSource2) this.secondary);
    }

    /**
     * External playback role. Returns null if the runtime is unavailable, if the projection offer
     * is terminal or inactive, or if the media URL reply is not a single entry. In that last case
     * the pending request for the device is cancelled.
     */
    public LoadRequest buildExternalSession(long j, String str, double d, MediaType mediaType) {
        Object obj;
        long j2;
        ReceiverRuntime receiverRuntime = (ReceiverRuntime) this.primary;
        if (!receiverRuntime.isAvailable()) {
            return null;
        }
        MediaSourceBuilder mediaSourceBuilder = new MediaSourceBuilder();
        mediaSourceBuilder.uri = str;
        mediaSourceBuilder.type = mediaType;
        mediaSourceBuilder.title = (String) this.secondary;
        MediaSource2 build = mediaSourceBuilder.build();
        // Endpoint and operation ids are the instance's random id plus "-" and j; for example, j =
        // 42 gives "<id>-42".
        String sb = (String) this.tertiary + "-" + j;
        String str2 = (String) this.secondary;
        ReceiverEndpoint receiverEndpoint = new ReceiverEndpoint(sb, ReceiverConstants.prefixed("external:", str2).toString(), str2, "video", str2, "external", "external-video", "", (String) this.tertiary, "", "", "", 1, false, "", false, false, 0, j, 1, "video", 0, 8000, 0);
        OperationKey operationKey = new OperationKey(sb, (String) this.tertiary, j, 1L);
        // The card's label follows the media type: image, hls, or video for every other type.
        if (mediaType == MediaType.IMAGE) {
            obj = "image";
        } else {
            obj = mediaType == MediaType.HLS ? "hls" : "video";
        }
        MediaItemCard mediaItemCard = new MediaItemCard((String) this.secondary, "external.video.play", operationKey, str, (String) obj, build, true);
        // The generation is read under the runtime's monitor, the same lock queryStatus takes; the
        // later checks and the LoadRequest are all tied to that value.
        synchronized (receiverRuntime) {
            j2 = receiverRuntime.startGeneration;
        }
        if (receiverRuntime.offerProjection(receiverEndpoint, j2).isTerminal() || !receiverRuntime.isProjectionActive(receiverEndpoint, j2)) {
            return null;
        }
        PlaybackControlHolder parseReply = receiverRuntime.getCurrentMediaUrl(mediaItemCard);
        if (!parseReply.hasSingleEntry()) {
            receiverRuntime.projectionController.cancelRequest(receiverEndpoint.deviceId);
            return null;
        }
        // The operation's timestamp from the media URL reply keys the payload fetch and is stored
        // in the request for later status polls.
        long j3 = ((OperationResult) parseReply.buffer).timestamp;
        LoadRequest loadRequest = new LoadRequest(receiverEndpoint, mediaItemCard, j, j2, j3, d);
        OperationResult fetchReply = receiverRuntime.getProjectionPayload(mediaItemCard, j3);
        // The request is returned only when the payload reply is retryable and its code is not 8,
        // 9 or 10. In every other case it goes to postResult and the caller gets null.
        if (fetchReply.retryable) {
            int code = fetchReply.code;
            if (code != 8 && code != 9 && code != 10) {
                return loadRequest;
            }
        }
        postResult(loadRequest);
        return null;
    }

    /**
     * primary supplies both the serial number and the UDN (prefixed with "uuid:") and secondary
     * the friendly name; both are XML-escaped. Services are listed as AVTransport, then any live
     * registered services, then RenderingControl, ConnectionManager and the extension service,
     * before the closing tags.
     */
    public String buildDeviceDescription() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>");
        sb.append("urn:schemas-upnp-org:device:MediaRenderer:1");
        sb.append("</deviceType><friendlyName>");
        sb.append(escapeXml((String) this.secondary));
        sb.append("</friendlyName><manufacturer>");
        sb.append("Cast SDK");
        sb.append("</manufacturer><modelDescription>");
        sb.append("DLNA Digital Media Renderer");
        sb.append("</modelDescription><modelName>");
        sb.append("Cast Receiver");
        sb.append("</modelName><modelNumber>");
        sb.append("1");
        sb.append("</modelNumber><serialNumber>");
        sb.append(escapeXml((String) this.primary));
        sb.append("</serialNumber><dlna:X_DLNADOC>");
        sb.append("DMR-1.50");
        sb.append("</dlna:X_DLNADOC><UDN>");
        sb.append("uuid:");
        sb.append(escapeXml((String) this.primary));
        sb.append("</UDN><serviceList>");
        sb.append(buildUpnpService("urn:upnp-org:serviceId:".concat("AVTransport"), "urn:schemas-upnp-org:service:AVTransport:1", "/control/avtransport", "/event/avtransport", "/scpd/avtransport.xml"));
        CastLogSink castLogSink = (CastLogSink) this.tertiary;
        if (castLogSink != null) {
            // Services registered at run time follow AVTransport; an entry whose expiry (an
            // elapsedRealtime deadline, 0 for none) has passed is left out.
            RegistryEntry[] entries = (RegistryEntry[]) castLogSink.sinkState;
            long nowMs = SystemClock.elapsedRealtime();
            for (RegistryEntry entry : entries) {
                if (entry.expiresAtMs <= 0L || entry.expiresAtMs > nowMs) {
                    sb.append(buildUpnpService(entry.serviceId, entry.serviceType, entry.controlUrl, entry.eventUrl, entry.scpdUrl));
                }
            }
        }
        // These two fixed services and the extension service come after the registered entries,
        // whatever the registry holds.
        sb.append(buildUpnpService("urn:upnp-org:serviceId:RenderingControl", "urn:schemas-upnp-org:service:RenderingControl:1", "/control/rendering", "/event/rendering", "/scpd/rendering.xml"));
        sb.append(buildUpnpService("urn:upnp-org:serviceId:".concat("ConnectionManager"), "urn:schemas-upnp-org:service:ConnectionManager:1", "/control/connection", "/event/connection", "/scpd/connection.xml"));
        return ReceiverConstants.appendTwoAndGet(buildUpnpService("urn:pelvilia-com:serviceId:CastExtension", "urn:schemas-pelvilia-com:service:CastExtension:2", "/control/cast-extension", "/event/cast-extension", "/scpd/cast-extension.xml"), "</serviceList></device></root>", sb);
    }

    @Override
    public synchronized void startPlayback() {
        ((SessionCore) this.secondary).start();
        FrameProcessor frameProcessor = (FrameProcessor) this.tertiary;
        FrameSource frameSource = (FrameSource) this.primary;
        Objects.requireNonNull(frameSource);
        frameProcessor.submit2(new FrameTask(frameSource, 0));
    }

    /**
     * Kind 5 ignores commands. Otherwise, a command claimed by the runtime bridge runs on the
     * controller's scheduler; everything else is routed directly, and only while this adapter's
     * endpoint is the current invite and its channel is the controller's transport.
     */
    public void dispatchCommand(String str) {
        switch (this.kind) {
            case 5:
                return;
            default:
                RuntimeSessionBridge runtimeSessionBridge = (RuntimeSessionBridge) ((SessionController) this.tertiary).observer;
                if (runtimeSessionBridge != null) {
                    boolean z = false;
                    try {
                        // An exception from the ownership check counts as not owned, so the
                        // command falls through to direct routing.
                        z = runtimeSessionBridge.isRuntimeOwnerCreate(str);
                    } catch (RuntimeException unused) {
                    }
                    if (z) {
                        try {
                            ((SessionController) this.tertiary).scheduler.execute(new TaskRunnable(2, this, runtimeSessionBridge, str));
                            return;
                        } catch (RejectedExecutionException unused2) {
                            // A full or shut-down scheduler counts the rejection under the
                            // controller lock and then reports a transport failure with reason
                            // command_dispatch_rejected; the command is not routed directly.
                            synchronized (((SessionController) this.tertiary).lock) {
                                ((SessionController) this.tertiary).rejectCount++;
                            }
                            ((SessionController) this.tertiary).onTransportFailure((SessionControlChannel) this.secondary, "command_dispatch_rejected");
                            return;
                        }
                    }
                }
                SessionController sessionController;
                SessionControlChannel sessionControlChannel;
                synchronized (((SessionController) this.tertiary).lock) {
                    if (!((SessionController) this.tertiary).isCurrentInvite((ReceiverEndpoint) this.primary)) {
                        return;
                    }
                    sessionController = (SessionController) this.tertiary;
                    sessionControlChannel = (SessionControlChannel) this.secondary;
                    // A message from a channel that has since been replaced is dropped.
                    if (sessionController.transport != sessionControlChannel) {
                        return;
                    }
                }
                // Routed outside the lock.
                sessionController.transportRegistry.handleMessage(sessionControlChannel, str);
                return;
        }
    }

    @Override
    public int dequeueInput(long j) {
        // The getClass calls only force a null check on the pipeline around the blocking dequeue,
        // which waits at most j microseconds.
        RtspVideoPipeline rtspVideoPipeline = (RtspVideoPipeline) this.tertiary;
        rtspVideoPipeline.getClass();
        rtspVideoPipeline.getClass();
        try {
            return ((MediaCodec) this.primary).dequeueInputBuffer(j);
        } finally {
            rtspVideoPipeline.getClass();
        }
    }

    @Override
    public int dequeueInputIndex() {
        // A zero timeout makes this poll non-blocking; a negative result means no input buffer is
        // free now.
        return ((MediaCodec) this.primary).dequeueInputBuffer(0L);
    }

    @Override
    public int dequeueOutput(MediaCodec.BufferInfo bufferInfo) {
        int dequeueOutputBuffer;
        do {
            MediaCodec mediaCodec = (MediaCodec) this.primary;
            dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, 0L);
            // -3 is MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED. It is consumed here, refreshing the
            // cached array below API 21, so callers never see it. They can still get other
            // negative codes such as try-again or format-changed.
            if (dequeueOutputBuffer == -3 && Util.SDK_INT < 21) {
                this.tertiary = mediaCodec.getOutputBuffers();
            }
        } while (dequeueOutputBuffer == -3);
        return dequeueOutputBuffer;
    }

    @Override
    public void flush() {
        ((MediaCodec) this.primary).flush();
    }

    public synchronized long getPlaybackPositionUs(long j, long j2) {
        // Sets the primary anchor lazily on the first nonnegative timestamp. A negative one leaves
        // it unset, and toMediaTimeUs then rejects that timestamp before the anchor is used.
        updatePrimaryAnchor(j, j2);
        return toMediaTimeUs(j, j2, (PositionTracker) this.secondary);
    }

    public synchronized long getSyncedPositionUs(long j, long j2) {
        long j3;
        // Uses the secondary anchor, then adds the learned offset only while the last accepted
        // sample is recent. For example, with lastSampleUs 1,000,000,000, j2 = 1,050,000,000 is
        // 50,000,000 later and gets the offset; j2 = 1,200,000,000 is past the 100,000,000 limit
        // and gets 0.
        updateSecondaryAnchor(j, j2);
        long mediaTimeUs = toMediaTimeUs(j, j2, (PositionTracker) this.tertiary);
        AdmissionPolicy admissionPolicy = (AdmissionPolicy) this.primary;
        long j4 = admissionPolicy.lastSampleUs;
        if (j4 == 0 || j2 < j4 || j2 - j4 > 100000000) {
            j3 = 0;
        } else {
            j3 = admissionPolicy.offsetUs;
        }
        return mediaTimeUs + j3;
    }

    public synchronized void updatePrimaryAnchor(long j, long j2) {
        // Once set, an anchor is not replaced here; only resetAnchor replaces the primary one. A
        // new anchor reuses the other stream's anchor while that still maps within 2 seconds, so
        // both streams share one mapping.
        if (((PositionTracker) this.secondary) == null && j >= 0) {
            this.secondary = resolveAnchor(j, j2 / 1000, (PositionTracker) this.tertiary);
        }
    }

    public synchronized void updateSecondaryAnchor(long j, long j2) {
        if (((PositionTracker) this.tertiary) == null && j >= 0) {
            this.tertiary = resolveAnchor(j, j2 / 1000, (PositionTracker) this.secondary);
        }
    }

    @Override
    public int countEntries() {
        // Every start and end is counted, duplicates included, so n cues give 2n event times.
        return ((long[]) this.tertiary).length;
    }

    @Override
    public int indexOfTime(long j) {
        long[] jArr = (long[]) this.tertiary;
        // An index at or past the end of the sorted times is reported as -1.
        int index = Util.binarySearchCeil(jArr, j, false);
        return index >= jArr.length ? -1 : index;
    }

    public String readLine2() throws IOException {
        // The lookahead is cleared after it is returned, so the next hasNextLine reads a new line.
        // At end of input this throws NoSuchElementException instead of returning null.
        if (hasNextLine()) {
            String str = (String) this.tertiary;
            this.tertiary = null;
            return str;
        }
        throw new NoSuchElementException();
    }

    public synchronized void resetAnchor(long j, long j2) {
        // Replaces the primary anchor, reusing the secondary one if it is still consistent, and
        // clears the offset. getSyncedPositionUs then adds nothing until adjustClockOffset accepts
        // a new sample.
        this.secondary = resolveAnchor(j, j2 / 1000, (PositionTracker) this.tertiary);
        AdmissionPolicy admissionPolicy = (AdmissionPolicy) this.primary;
        admissionPolicy.offsetUs = 0;
        admissionPolicy.lastSampleUs = 0;
        admissionPolicy.lastAdjustUs = 0;
    }

    public synchronized void resetClockOffset() {
        // Clears the learned offset and the sample and adjustment marks; unlike resetAnchor, both
        // anchors are kept.
        AdmissionPolicy admissionPolicy = (AdmissionPolicy) this.primary;
        admissionPolicy.offsetUs = 0;
        admissionPolicy.lastSampleUs = 0;
        admissionPolicy.lastAdjustUs = 0;
    }

    @Override
    public synchronized void resumeSession() {
        ((SessionCore) this.secondary).resume();
    }

    @Override
    public String nextHeartbeat(WebSocketSession webSocketSession) {
        // A new heartbeat message is built on every call; the false flag matches the one used for
        // receipts and differs from the ready message.
        return ((MessageSender) this.tertiary).buildMessage("heartbeat", false, null);
    }

    @Override
    public void onClose(WebSocketSession webSocketSession, String str) {
        ((MessageSender) this.tertiary).close();
    }

    @Override
    public void onMessage(WebSocketSession webSocketSession, Object obj) {
        KeyedCommand keyedCommand = (KeyedCommand) obj;
        // Nothing happens once the sender is stopped. A non-null command goes to the navigation
        // queue and its result is sent back as a receipt. If that send does not return 1 the
        // sender closes and no state check follows.
        if (!((MessageSender) this.tertiary).stopped) {
            if (keyedCommand.command != null) {
                ChannelResult submit = ((NavigationQueue) this.secondary).submit(keyedCommand.command, (SessionFlags) this.primary, false);
                if (webSocketSession.enqueue(((MessageSender) this.tertiary).buildMessage("web_page_receipt", false, submit)) != 1) {
                    ((MessageSender) this.tertiary).close();
                    return;
                }
            }
            MessageSender messageSender = (MessageSender) this.tertiary;
            // A state check runs for every message that gets this far, command or not, but only
            // after acceptInit has marked the sender ready.
            if (!messageSender.stopped && messageSender.ready) {
                messageSender.executor.execute(new StateCheckTask(messageSender, 1));
            }
        }
    }

    @Override
    public synchronized void pauseSession() {
        ((SessionCore) this.secondary).pause();
    }

    @Override
    public void queueFrame(TextureInfo renderFrame) {
        // Frames are handed to the processor asynchronously; renderFrame, in contrast, calls the
        // core directly under this object's lock.
        FrameDelivery frameDelivery = new FrameDelivery(this, renderFrame, 0);
        ((FrameProcessor) this.tertiary).submit2(frameDelivery);
    }

    @Override
    public synchronized void renderFrame(TextureInfo renderFrame, long j) {
        ((SessionCore) this.secondary).render(renderFrame, j);
    }

    @Override
    public void queueInput(int i, int i2, int i3, long j) {
        // The codec call is queueInputBuffer(index, offset 0, size i2, time j, flags i3). Kind 0
        // also updates the pipeline's tracker, and any other kind only queues.
        switch (this.kind) {
            case 0:
                RtspVideoPipeline rtspVideoPipeline = (RtspVideoPipeline) this.tertiary;
                rtspVideoPipeline.getClass();
                rtspVideoPipeline.getClass();
                try {
                    DummyPlayerComponents dummyPlayerComponents = rtspVideoPipeline.outputQueue;
                    if (i >= 0) {
                        ByteBuffer[] byteBufferArr = (ByteBuffer[]) this.secondary;
                        if (i < byteBufferArr.length) {
                            ByteBuffer byteBuffer = byteBufferArr[i];
                        }
                    }
                    dummyPlayerComponents.getClass();
                    DummyPlayerComponents dummyPlayerComponents2 = rtspVideoPipeline.inputQueue;
                    ((MediaCodec) this.primary).queueInputBuffer(i, 0, i2, j, i3);
                    // Only non-empty buffers count: the tracker's ptsUs goes up by one when the
                    // tracker's payload is this very codec.
                    if (i2 > 0) {
                        TimedItem timedItem = rtspVideoPipeline.codecTracker;
                        Object obj = this.primary;
                        if (obj == null) {
                            timedItem.getClass();
                        } else if (obj == timedItem.payload) {
                            timedItem.ptsUs++;
                        }
                    }
                    DummyPlayerComponents dummyPlayerComponents3 = rtspVideoPipeline.inputQueue;
                    rtspVideoPipeline.outputQueue.getClass();
                    return;
                } finally {
                    rtspVideoPipeline.getClass();
                }
            default:
                ((MediaCodec) this.primary).queueInputBuffer(i, 0, i2, j, i3);
                return;
        }
    }

    public long getSniffPosition() {
        BufferedExtractorInput sniffInput = (BufferedExtractorInput) this.tertiary;
        // Returns -1 until prepareExtractor has made an input, and after that the position of the
        // latest input.
        return sniffInput != null ? sniffInput.position : -1;
    }

    public boolean hasNextLine() throws IOException {
        // The pending lookahead is served first, then pushed-back lines untrimmed, then reader
        // lines, which are trimmed with blank ones skipped. For example, the reader lines "  " and
        // " abc " give the lookahead "abc". At end of stream the lookahead is left null and false
        // is returned.
        if (((String) this.tertiary) != null) {
            return true;
        }
        ArrayDeque arrayDeque = (ArrayDeque) this.secondary;
        if (!arrayDeque.isEmpty()) {
            this.tertiary = (String) arrayDeque.poll();
            return true;
        }
        String str;
        do {
            String readLine = ((BufferedReader) this.primary).readLine();
            this.tertiary = readLine;
            if (readLine == null) {
                return false;
            }
            str = readLine.trim();
            this.tertiary = str;
        } while (str.isEmpty());
        return true;
    }

    /**
     * A new BufferedExtractorInput is made on every call. The extractor is chosen only on the first call and
     * then kept.
     */
    public void prepareExtractor(DataSource dataSource, Uri uri, Map map, long j, long j2, ExtractorOutputHost extractorOutputHost) throws IOException {
        BufferedExtractorInput sniffInput = new BufferedExtractorInput(dataSource, j, j2);
        this.tertiary = sniffInput;
        // Only the input is replaced on later calls; the extractor chosen earlier is kept and init
        // is not called again.
        if (((Extractor) this.secondary) != null) {
            return;
        }
        Extractor[] extractors = ((ExtractorsFactory) this.primary).createExtractors(uri, map);
        // A single candidate is used without sniffing; with several, each is tried in order until
        // one recognises the stream.
        if (extractors.length != 1) {
            for (Extractor extractor : extractors) {
                boolean sniffed;
                try {
                    sniffed = extractor.sniff(sniffInput);
                } catch (EOFException e) {
                    sniffed = false;
                } catch (Throwable th) {
                    // Any other failure still rewinds the peek position before it is rethrown. The
                    // check requires that a failed sniff left the read position where the input
                    // began.
                    Assertions.checkState(((Extractor) this.secondary) != null || sniffInput.position == j);
                    sniffInput.peekPosition = 0;
                    throw th;
                }
                if (sniffed) {
                    this.secondary = extractor;
                    // The peek position is rewound so the chosen extractor reads from the start of
                    // the input.
                    sniffInput.peekPosition = 0;
                    break;
                }
                // A failed sniff must not have consumed input.
                Assertions.checkState(((Extractor) this.secondary) != null || sniffInput.position == j);
                sniffInput.peekPosition = 0;
            }
            if (((Extractor) this.secondary) == null) {
                // The error lists the candidates' simple class names, comma-separated; for
                // example, candidates A and B give "None of the available extractors (A, B) could
                // read the stream."
                StringBuilder message = new StringBuilder("None of the available extractors (");
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < extractors.length; i++) {
                    names.append(extractors[i].getClass().getSimpleName());
                    if (i < extractors.length - 1) {
                        names.append(", ");
                    }
                }
                String text = message.append(names.toString()).append(") could read the stream.").toString();
                throw new UnrecognizedInputFormatException(text);
            }
        } else {
            this.secondary = extractors[0];
        }
        ((Extractor) this.secondary).init(extractorOutputHost);
    }

    public void releaseImage() {
        ImageView imageView = (ImageView) this.secondary;
        ViewGroup viewGroup = (FrameLayout) this.primary;
        Bitmap bitmap = (Bitmap) this.tertiary;
        // All three slots are cleared before any view work, so a repeated call finds nothing to
        // release.
        this.secondary = null;
        this.primary = null;
        this.tertiary = null;
        if (imageView != null) {
            // The drawable is detached and the view removed before the bitmap is recycled, so the
            // view no longer refers to it. A bitmap that is already recycled is not recycled
            // again.
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
            if (viewGroup != null) {
                viewGroup.removeView(imageView);
            }
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public boolean isActive() {
        // Inactive once the guard is no longer current. Otherwise active when the route has no
        // session, or when the session's endpoint is the very object (compared by reference) that
        // the guard holds as its active snapshot.
        if (!((GenerationGuard) this.primary).isCurrent()) {
            return false;
        }
        ProjectionSession projectionSession = ((MediaRoute) this.tertiary).session;
        if (projectionSession == null || (ReceiverEndpoint) projectionSession.snapshot.endpoint == ((GenerationGuard) this.primary).activeSnapshot) {
            return true;
        }
        return false;
    }

    public boolean isActivityGone() {
        MainActivity mainActivity = (MainActivity) this.tertiary;
        // The activity counts as gone when it is destroyed or finishing, when its updateChecker is
        // no longer this task (compared by identity), or when the queue is inactive.
        return mainActivity.destroyed || mainActivity.isFinishing() || mainActivity.updateChecker != ((UpdateCheckTask) this.primary) || !((TaskQueue) this.secondary).active;
    }

    @Override
    public ByteBuffer getInputBuffer2(int i) {
        // Reads only the cached array; an out-of-range index gives null instead of an exception.
        if (i >= 0) {
            ByteBuffer[] byteBufferArr = (ByteBuffer[]) this.secondary;
            if (i < byteBufferArr.length) {
                return byteBufferArr[i];
            }
        }
        return null;
    }

    @Override
    public ByteBuffer getInputBufferAt(int i) {
        // From API 21 the codec is asked directly. Older versions use the input array cached at
        // construction, which nothing here refreshes, and an index out of range throws
        // ArrayIndexOutOfBoundsException.
        if (Util.SDK_INT >= 21) {
            return ((MediaCodec) this.primary).getInputBuffer(i);
        }
        return ((ByteBuffer[]) this.secondary)[i];
    }

    @Override
    public ByteBuffer getOutputBuffer2(int i) {
        // Below API 21 this reads the output array that dequeueOutput refreshes after a
        // buffers-changed signal.
        if (Util.SDK_INT >= 21) {
            return ((MediaCodec) this.primary).getOutputBuffer(i);
        }
        return ((ByteBuffer[]) this.tertiary)[i];
    }

    @Override
    public MediaFormat getOutputFormat2() {
        return ((MediaCodec) this.primary).getOutputFormat();
    }

    @Override
    public ReceiverEndpoint getSession() {
        return ((GenerationGuard) this.primary).activeSnapshot;
    }

    @Override
    public long getValueAt(int i) {
        // Returns the i-th event time in sorted order; an index outside [0, 2n) fails the argument
        // checks.
        Assertions.checkArgument(i >= 0);
        long[] jArr = (long[]) this.tertiary;
        Assertions.checkArgument(i < jArr.length);
        return jArr[i];
    }

    /**
     * A cue is active when start <= j < end, so a cue ending exactly at j is excluded. The result
     * lists cues that have a line in list order, followed by the rebuilt line-less cues.
     */
    @Override
    public List getCuesAt(long j) {
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        int i = 0;
        int i2 = 0;
        while (true) {
            List list = (List) this.primary;
            if (i2 >= list.size()) {
                break;
            }
            long[] jArr = (long[]) this.secondary;
            int i3 = i2 * 2;
            if (jArr[i3] <= j && j < jArr[i3 + 1]) {
                CueEntry cueEntry = (CueEntry) list.get(i2);
                // -3.4028235E38f is -Float.MAX_VALUE, which this code treats as a cue having no
                // explicit line.
                if (cueEntry.cue.line == -3.4028235E38f) {
                    arrayList2.add(cueEntry);
                } else {
                    arrayList.add(cueEntry.cue);
                }
            }
            i2++;
        }
        // Cues without an explicit line are stacked upwards from the bottom in sorted order.
        Collections.sort(arrayList2, new OrderingComparator(5));
        while (i < arrayList2.size()) {
            CueRecord cueRecord = ((CueEntry) arrayList2.get(i)).cue;
            // The first sorted cue gets line -1, the second -2, and so on. Each is rebuilt with
            // line type 1 and all its other fields copied.
            float f = -1 - i;
            CharSequence charSequence = cueRecord.text;
            Layout.Alignment alignment = cueRecord.textAlignment;
            Layout.Alignment alignment2 = cueRecord.multiRowAlignment;
            Bitmap bitmap = cueRecord.bitmap;
            int i5 = cueRecord.lineAnchor;
            float f2 = cueRecord.position;
            int i6 = cueRecord.positionAnchor;
            int i7 = cueRecord.windowAnchor;
            float f3 = cueRecord.windowPosition;
            float f4 = cueRecord.size;
            float f5 = cueRecord.width;
            int i8 = cueRecord.sizeType;
            arrayList.add(new CueRecord(charSequence, alignment, alignment2, bitmap, f, 1, i5, f2, i6, i7, f3, f4, f5, cueRecord.vertical, cueRecord.layer, i8, cueRecord.sizeFraction));
            i++;
        }
        return arrayList;
    }

    /**
     * For kind 5, a position at or past the payload's droppedFrames threshold sets the flag and
     * releases the latch; smaller positions are ignored.
     */
    public void onPositionUpdate(long j) {
        switch (this.kind) {
            case 5:
                if (j >= ((PlaybackStats) ((EncryptedPayload) this.primary).second).droppedFrames) {
                    ((AtomicBoolean) this.secondary).set(true);
                    ((CountDownLatch) this.tertiary).countDown();
                    return;
                }
                return;
            default:
                // Otherwise, under the controller lock, only strictly increasing positions from
                // the current invite on the current transport are recorded.
                synchronized (((SessionController) this.tertiary).lock) {
                    if (((SessionController) this.tertiary).isCurrentInvite((ReceiverEndpoint) this.primary)) {
                        SessionController sessionController2 = (SessionController) this.tertiary;
                        if (sessionController2.transport == ((SessionControlChannel) this.secondary) && j > sessionController2.lastActivity) {
                            sessionController2.lastActivity = j;
                            PlaybackStats playbackStats = sessionController2.lastReport;
                            // A pending report is cleared once the position reaches its
                            // droppedFrames value. Only if the session also completed normally is
                            // the retry cancelled, the counter bumped and the transport closed.
                            if (playbackStats != null && playbackStats.droppedFrames <= j) {
                                CastStatus castStatus = sessionController2.sessionState;
                                boolean z = castStatus != null && castStatus.completedNormally;
                                sessionController2.lastReport = null;
                                if (z) {
                                    sessionController2.cancelRetry();
                                    sessionController2.retryScheduled = false;
                                    sessionController2.sessionCounter++;
                                    sessionController2.closeTransport();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
        }
    }

    /**
     * For kind 5 the latch is released without setting the flag, so a waiter can tell this apart
     * from a success in onPositionUpdate.
     */
    public void onCommandComplete(String str) {
        switch (this.kind) {
            case 5:
                ((CountDownLatch) this.tertiary).countDown();
                return;
            default:
                // The invite is checked under the lock, but the failure is reported after the lock
                // is released.
                synchronized (((SessionController) this.tertiary).lock) {
                    if (!((SessionController) this.tertiary).isCurrentInvite((ReceiverEndpoint) this.primary)) {
                        return;
                    }
                }
                ((SessionController) this.tertiary).onTransportFailure((SessionControlChannel) this.secondary, str);
                return;
        }
    }

    public void postToHandler(Runnable runnable) {
        // The runnable is wrapped in a kind-10 dispatch task and posted on the queue held in
        // secondary.
        DispatchRunnable dispatchRunnable = new DispatchRunnable(this, runnable, 10);
        ((TaskQueue) this.secondary).post(dispatchRunnable);
    }

    public void postResult(Object obj) {
        LoadRequest loadRequest = (LoadRequest) obj;
        app.task.DispatchRunnable postedResultTask = new app.task.DispatchRunnable(this, loadRequest, 2);
        // When the runtime has no main handler the task runs at once on the caller's thread, so
        // callers must accept that synchronously.
        Handler handler = ((ReceiverRuntime) this.primary).mainHandler;
        if (handler == null) {
            postedResultTask.run();
        } else {
            handler.post(postedResultTask);
        }
    }

    public MirrorSession createMirrorSession(LanEndpoint mirrorRequest) {
        // The identity key and IV are loaded once per host. Concurrent callers share one
        // FutureTask kept in a process-wide slot, which this method does not clear, so later hosts
        // reuse the finished result.
        if (((InterfaceOwner) this.tertiary).sharedKey == null) {
            SharedPreferences sharedPreferences = ((LabiReceiverApplication) this.primary).getApplicationContext().getSharedPreferences("cast-airplay-identity", 0);
            SharedSlot identityCache = SharedSlot.INSTANCE;
            CastReceiverSupport identityPreferences = new CastReceiverSupport(sharedPreferences);
            AtomicReference pending = identityCache.ref;
            FutureTask futureTask = (FutureTask) pending.get();
            if (futureTask == null) {
                FutureTask created = new FutureTask<>(new IdentityLoader(1, identityPreferences));
                futureTask = created;
                // Install the new loader unless another caller already did; then share theirs.
                while (!pending.compareAndSet(null, created)) {
                    if (pending.get() != null) {
                        futureTask = (FutureTask) pending.get();
                        break;
                    }
                }
            }
            // Every caller calls run, but a FutureTask computes only once; other callers block in
            // get for up to 5 seconds.
            futureTask.run();
            KeyPair2 keyPair;
            try {
                keyPair = (KeyPair2) futureTask.get(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the failure is raised, so callers up the
                // stack still see the interrupt.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("identity initialization interrupted", e);
            } catch (ExecutionException | TimeoutException e) {
                throw new IllegalStateException("identity initialization unavailable", e);
            }
            ((InterfaceOwner) this.tertiary).sharedKey = keyPair.key.clone();
            ((InterfaceOwner) this.tertiary).sharedIv = keyPair.iv.clone();
        }
        // The closed check comes after the identity wait, because the host may close while the
        // wait is blocked.
        if (((InterfaceOwner) this.tertiary).closed) {
            throw new IllegalStateException("host closed during identity initialization");
        }
        InterfaceOwner mirrorHost = (InterfaceOwner) this.tertiary;
        MirrorSession mirrorSession = new MirrorSession((LabiReceiverApplication) this.primary, new ReceiverContext((ReceiverRuntime) this.secondary, mirrorRequest), mirrorHost.sharedKey, mirrorHost.sharedIv, mirrorRequest.id);
        // The thread is started at most once, and only if no stop was requested, under the
        // session's monitor; the status is set to waiting before the start.
        synchronized (mirrorSession) {
            if (mirrorSession.hostThread.getState() == Thread.State.NEW && !mirrorSession.stopRequested) {
                mirrorSession.status = new MirrorStatus(true, false, false, "WAITING_RECEIVER");
                mirrorSession.hostThread.start();
            }
        }
        return mirrorSession;
    }

    /**
     * One step of the external video worker (PlayerTaskRunnable kind 2): applies the sender's command
     * to the worker's playback and reports the playback's state. Command 2 sets the rate and 3 seeks
     * (as queryStatus applies them), 4 stops the playback; with no command, or with 1 or 5 (whose
     * playback the worker has just started), only the state is read. Without a playback the report is
     * idle.
     */
    public DisplayInfo decode(LoadRequest loadRequest, LoadOptions options) {
        // With no request the report is idle: session id 0, state 0 and zeroed values.
        if (loadRequest == null) {
            return new DisplayInfo(0L, 0, 0.0, 0.0, 0.0, 0.0, false, false, System.nanoTime() / 1000, 0L);
        }
        // Null options mean command 0, which only reads the state.
        int command = options == null ? 0 : options.command;
        ExternalPlaybackStatus status;
        // A stop hands the request to postResult and reports state 3 without asking the player.
        if (command == 4) {
            postResult(loadRequest);
            status = simpleStatus(loadRequest, 3);
        } else {
            // Only rate (2) and seek (3) become a PlaybackCommand; every other command passes
            // null.
            status = queryStatus(loadRequest, command == 2 || command == 3 ? new PlaybackCommand(command, options.value) : null);
        }
        return new DisplayInfo(status.sessionId, status.state, status.durationSec, status.positionSec, status.rate,
                status.bufferedSec, status.active, status.seekable, status.timestampUs, status.epochToken);
    }

    public ExternalPlaybackStatus queryStatus(LoadRequest loadRequest, PlaybackCommand playbackCommand) {
        ReceiverRuntime receiverRuntime = (ReceiverRuntime) this.primary;
        long generation = loadRequest.generation;
        OperationKey operationKey = (OperationKey) loadRequest.card.identity;
        long timestamp = loadRequest.timestamp;
        OperationResult operationResult;
        // The operation is polled only while the request's generation equals the runtime's current
        // one; an older request gets OperationResult.NONE.
        synchronized (receiverRuntime) {
            if (generation == receiverRuntime.startGeneration) {
                operationResult = receiverRuntime.pollSessionState(operationKey, timestamp);
            } else {
                operationResult = OperationResult.NONE;
            }
        }
        // A retryable result with code 8 is reported as state 4 before the player is looked up.
        if (operationResult.retryable && operationResult.code == 8) {
            return simpleStatus(loadRequest, 4);
        }
        PlaybackSession player = ((ReceiverRuntime) this.primary).sessionForMedia(loadRequest.generation, (MediaSource2) loadRequest.card.mediaItem);
        // A missing player or an ended projection is reported as state 3.
        if (player == null || !((ReceiverRuntime) this.primary).isProjectionActive(loadRequest.endpoint, loadRequest.generation)) {
            return simpleStatus(loadRequest, 3);
        }
        if (((MediaSource2) loadRequest.card.mediaItem).type == MediaType.IMAGE) {
            int code = operationResult.code;
            // For images, codes 9 and 10 report state 3, codes 6 and 7 report showing (state 1,
            // rate 1.0, active) and anything else state 0. Duration and position stay 0 and the
            // image is never seekable.
            if (code == 9 || code == 10) {
                return simpleStatus(loadRequest, 3);
            }
            int state = (code == 6 || code == 7) ? 1 : 0;
            PlaybackEpoch epoch = player.getEpoch();
            long sessionId = loadRequest.sessionId;
            double rate = state != 0 ? 1.0 : 0.0;
            long nowUs = System.nanoTime() / 1000;
            // Epoch generation in the high 32 bits, sequence in the low 32 bits.
            long epochToken = (long) epoch.generation << 32 | epoch.sequence & 0xffffffffL;
            return new ExternalPlaybackStatus(sessionId, state, 0.0, 0.0, 0.0, rate, state != 0, false, nowUs, epochToken);
        }
        // A negative duration is clamped to 0. Seeking needs both the capability and a positive
        // duration, and the media counts as loaded when its duration is known or it is live.
        long durationMs = Math.max(0L, player.getDuration());
        PlaybackCapabilities capabilities = player.getCapabilities();
        boolean seekable = capabilities.seekable && durationMs > 0;
        boolean loaded = durationMs > 0 || capabilities.live;
        int playerState = player.getPlaybackState();
        // Player state 10 maps to status 4, and states 9, 8 and 11 to status 3; these checks come
        // before any command is applied.
        if (playerState == 10) {
            return simpleStatus(loadRequest, 4);
        }
        if (playerState == 9 || playerState == 8 || playerState == 11) {
            return simpleStatus(loadRequest, 3);
        }
        boolean started = loaded && (playerState == 5 || playerState == 6 || playerState == 3);
        // Apply the requested start position once the player is ready.
        if (!loadRequest.startApplied && started) {
            double startPosition = loadRequest.startPosition;
            // The start position is a fraction of the duration; for example, 0.25 of 200000 ms
            // seeks to 50000 ms.
            if (startPosition > 0.0 && seekable) {
                player.seek((long) (((double) durationMs) * startPosition), SeekSource.LOCAL_UI);
            }
            // A requested start on media that is not yet seekable stays pending and is tried again
            // on later polls.
            loadRequest.startApplied = loadRequest.startPosition == 0.0 || seekable;
        }
        if (playbackCommand != null) {
            int action = playbackCommand.action;
            // Seek values are seconds, capped at the duration; for example, 12.5 seeks to 12500
            // ms. An explicit seek also cancels any pending start seek. Seeks on media that is not
            // seekable are ignored.
            if (action == 3 && seekable) {
                loadRequest.startApplied = true;
                player.seek(Math.min(durationMs, (long) (playbackCommand.value * 1000.0)), SeekSource.LOCAL_UI);
            } else if (action == 2) {
                double value = playbackCommand.value;
                if (value == 0.0) {
                    player.pause();
                } else if (value == 1.0 || !capabilities.live) {
                    player.setSpeed((float) value);
                    player.play(null, false);
                }
            }
        }
        // The state is read again after the commands, so the report reflects them. Player state 5
        // maps to 1 and state 6 to 2. Anything else, or media that is not loaded, maps to 0.
        int currentState = player.getPlaybackState();
        int state;
        if (loaded) {
            if (currentState == 5) {
                state = 1;
            } else if (currentState == 6) {
                state = 2;
            } else {
                state = 0;
            }
        } else {
            state = 0;
        }
        boolean active = state == 1 || state == 2;
        PlaybackEpoch epoch = player.getEpoch();
        long sessionId = loadRequest.sessionId;
        double durationSec = ((double) durationMs) / 1000.0;
        // Position is clamped at 0, and buffered is clamped to [0, duration]; the rate is reported
        // only while the status is 1.
        double positionSec = ((double) Math.max(0L, player.getPositionReport().positionMs)) / 1000.0;
        double bufferedSec = ((double) Math.min(durationMs, Math.max(0L, player.getBufferedPosition()))) / 1000.0;
        double rate = state == 1 ? player.getPlaybackSpeed() : 0.0;
        long nowUs = System.nanoTime() / 1000;
        // For example, generation 3 and sequence 7 give 3 << 32 | 7 = 12884901895. The mask keeps
        // a negative sequence from sign-extending over the generation.
        long epochToken = (long) epoch.generation << 32 | epoch.sequence & 0xffffffffL;
        return new ExternalPlaybackStatus(sessionId, state, durationSec, positionSec, bufferedSec, rate, active, seekable, nowUs, epochToken);
    }

    @Override
    public void queueSecureInput(int i, CryptoSample cryptoSample, long j) {
        // The sample's CryptoInfo is queued at offset 0 with flags 0.
        MediaCodec.CryptoInfo cryptoInfo = cryptoSample.cryptoInfo;
        ((MediaCodec) this.primary).queueSecureInputBuffer(i, 0, cryptoInfo, j, 0);
    }

    @Override
    public void release() {
        // The cached buffer arrays are dropped before the codec is released.
        this.secondary = null;
        this.tertiary = null;
        ((MediaCodec) this.primary).release();
    }

    @Override
    public void releaseOutput(int i, boolean z) {
        ((MediaCodec) this.primary).releaseOutputBuffer(i, z);
    }

    /**
     * This overload passes j to MediaCodec as the render timestamp in nanoseconds; the boolean
     * overload above only chooses between rendering and dropping.
     */
    @Override
    public void releaseOutputAt(int i, long j) {
        ((MediaCodec) this.primary).releaseOutputBuffer(i, j);
    }

    @Override
    public void setOnFrameRenderedListener(FrameRenderSink frameRenderSink, Handler handler) {
        // Codec callbacks go through an adapter bound to this wrapper and delivered on the given
        // handler.
        RenderListenerAdapter renderListenerAdapter = new RenderListenerAdapter(this, frameRenderSink, 1);
        ((MediaCodec) this.primary).setOnFrameRenderedListener(renderListenerAdapter, handler);
    }

    @Override
    public void setOutputSurface(Surface surface) {
        ((MediaCodec) this.primary).setOutputSurface(surface);
    }

    @Override
    public void setParameters(Bundle bundle) {
        ((MediaCodec) this.primary).setParameters(bundle);
    }

    @Override
    public void setVideoScalingMode(int i) {
        ((MediaCodec) this.primary).setVideoScalingMode(i);
    }
}
