/*
 * Acts as one of several small adapters selected by kind, which decides what the two untyped slots
 * first and second hold and which methods apply. Depending on the constructor used, it wraps a
 * playlist parser factory, looks up subtitle cues by time, drives a frame processor, posts decoder
 * and video-size events to a Handler, and reads AudioTrack timestamps. Other kinds keep and check
 * a USB pairing identity in Properties saved through an AtomicFile, encode and decode JSON session
 * frames, resolve a confirmation dialog, or validate session-init and cursor messages for a
 * pointer overlay. Methods cast the slots to the types their constructor stored. Only failAll,
 * resolve, clearRefs and getUnmodifiableMap reassign slots after construction.
 */
package com.pelvilia.receiver.player.iosusb;

import app.playback.BundleReader;
import app.playback.ComponentHolder;
import app.playback.PendingFrame;

import app.task.DispatchRunnable;
import app.cast.channel.ViewTask;

import app.player.ui.FrameProcessor;
import app.player.ui.FrameTimer;

import app.castplayer.Assertions;
import app.castplayer.FramePayload;
import app.castplayer.SurfaceSink;
import app.castplayer.Util;

import app.access.CastSessionOwner;

import app.capability.InputEvent;
import app.capability.SessionFlags;
import app.capability.TrackInfo;

import app.cast.dispatch.DispatchHost;

import app.cast.timer.CursorMessage;
import app.cast.timer.DeadlineLatch;
import app.cast.timer.DecodedImage;
import app.cast.timer.DeferredAction;
import app.cast.timer.EncodedImage;
import app.cast.timer.PositionedLabel;
import app.cast.timer.InitTask;
import app.cast.timer.PointerOverlayView;
import app.cast.timer.SessionConfig;
import app.cast.timer.SessionStreamReader;
import app.cast.timer.TaskRunnable;

import app.runtime.control.DisplaySurface;

import playlist.MasterList;
import playlist.MediaList;

import app.system.DispatchConfirmation;
import app.system.KeyedCommand;
import app.system.MessageSender;
import app.system.ModuleHolder;
import app.system.WebPageSession;

import app.update.BitMatrix;

import java.util.ListIterator;
import collect.HeaderBlock;
import java.util.Collection;

import app.pipeline.Action;
import app.pipeline.Attempt;
import app.pipeline.DisplayMode;
import app.pipeline.PlaybackSource;
import app.pipeline.SessionEndpoint;

import app.subtitle.CueRecord;
import app.subtitle.ReceiverSurface;

import app.output.DiscardingPacketSink;
import app.output.PacketSink;

import app.callback.Listener;

import app.video.CountersDispatch;
import app.audio.CountersPost;

import loader.Parser;

import outbound.MessageCodec;

import playback.events.PlayerBundleFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.usb.UsbDevice;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.pelvilia.receiver.airplay.AirPlayHelpers;
import com.pelvilia.receiver.airplay.AudioTrackOutput;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class EncryptedPayload implements HlsPlaylistParserFactory, ReceiverSurface, MessageCodec, Action {
    /**
     * Fixed at construction. Methods that switch on it send any kind they do not list to the
     * default branch, so getCuesAt, for example, treats every kind but 11 as the array form.
     */
    public final int kind;
    /**
     * Untyped slots. Each method casts them to the types its matching constructor stored, so using
     * a method with a kind whose slots hold other types fails at the cast or on first use.
     */
    public Object first;
    public Object second;
    /** As a sample stream's format holder (cast/sort EventSampleStream.readData): the format read. */
    public com.google.android.exoplayer2.Format format;

    public EncryptedPayload(int kind) {
        this.kind = kind;
        // Kind 18 leaves first null. Kind 21 starts with an empty HashSet, the listener set
        // failAll drains. Any other kind gets an empty HashMap, which is the form
        // getUnmodifiableMap expects.
        switch (kind) {
            case 18:
                return;
            case 21:
                this.first = new HashSet();
                return;
            default:
                this.first = new HashMap();
                return;
        }
    }

    public EncryptedPayload(Object obj, Object obj2, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * Same as the three-argument form but with the arguments stored in swapped order; the boolean
     * only selects this overload and its value is not read.
     */
    public EncryptedPayload(Object obj, Object obj2, int kind, boolean swapped) {
        this.kind = kind;
        this.second = obj;
        this.first = obj2;
    }

    public EncryptedPayload(DisplaySurface displaySurface, String str) {
        this.kind = 5;
        // A null name becomes empty and is then rejected. Surrounding whitespace is trimmed first,
        // so "  abc " is stored as "abc", while "a b" fails on its inner space and a 129-character
        // name fails the length check.
        str = str == null ? "" : str;
        String trim = str.trim();
        if (displaySurface == null || trim.length() == 0 || trim.length() > 128) {
            throw new IllegalArgumentException("display surface is invalid");
        }
        for (int index = 0; index < trim.length(); index++) {
            if (Character.isWhitespace(trim.charAt(index))) {
                throw new IllegalArgumentException("display surface is invalid");
            }
        }
        this.first = displaySurface;
        this.second = trim;
    }

    public EncryptedPayload(UsbDevice usbDevice, String str) {
        this.kind = 25;
        // Blank identities count as missing: "  " trims to empty and is rejected with the same
        // message as a null device.
        if (usbDevice == null || str == null || str.trim().isEmpty()) {
            throw new IllegalArgumentException("USB identity unavailable");
        }
        this.first = usbDevice;
        this.second = str;
    }

    public EncryptedPayload(PlayerBundleFactory playerBundleFactory) {
        this.kind = 28;
        this.first = playerBundleFactory;
        // The flag starts false and is set once createExtractor finds the extension class absent;
        // from then on createExtractor returns null without another lookup.
        this.second = new AtomicBoolean(false);
    }

    public EncryptedPayload(AudioTrackOutput audioTrackOutput) {
        this.kind = 23;
        this.second = audioTrackOutput;
        // One AudioTimestamp is allocated here and refilled by every readTimestamp call, so its
        // fields reflect only the latest query.
        this.first = new AudioTimestamp();
    }

    public EncryptedPayload(AudioTrack audioTrack) {
        this.kind = 24;
        this.second = audioTrack;
        this.first = new AudioTimestamp();
    }

    public EncryptedPayload(BundleReader bundleReader, ModuleHolder moduleHolder) {
        this.kind = 16;
        this.first = moduleHolder;
    }

    public EncryptedPayload(WebPageSession webPageSession) {
        this.kind = 17;
        this.first = webPageSession.format;
        this.second = webPageSession.pendingTask;
    }

    public EncryptedPayload(DispatchHost dispatchHost, Collection mediaSession) {
        this.kind = 9;
        this.first = dispatchHost;
        this.second = HeaderBlock.copyOf(mediaSession);
    }

    public EncryptedPayload(PlaybackSource playbackSource, FrameProcessor frameProcessor) {
        this.kind = 22;
        this.first = frameProcessor;
        // The frame processor is kept both directly and inside the DisplayMode, so start, pause
        // and stop can submit a command that carries that DisplayMode to the same processor.
        this.second = new DisplayMode(playbackSource, frameProcessor);
    }

    public EncryptedPayload(Handler handler, AudioRendererEventListener audioRendererEventListener) {
        this.kind = 20;
        if (audioRendererEventListener != null) {
            // Calling getClass() on a null handler throws NullPointerException, so a listener
            // without a handler is refused here. With no listener the handler is dropped, and
            // later events are skipped by the null checks in onDisabled and onVideoSizeChanged.
            handler.getClass();
        } else {
            handler = null;
        }
        this.first = handler;
        this.second = audioRendererEventListener;
    }

    public EncryptedPayload(Handler handler, VideoRendererEventListener videoRendererEventListener) {
        this.kind = 19;
        if (videoRendererEventListener != null) {
            // Same null rule as the audio-listener constructor above.
            handler.getClass();
        } else {
            handler = null;
        }
        this.first = handler;
        this.second = videoRendererEventListener;
    }

    private final void noOp() {
    }

    /**
     * With no session owner, a non-zero index picks the dialog's positive button (-1) and zero
     * picks the negative button (-2). With an owner, a non-zero index gives the positive button (listenerHost) and
     * zero the negative one (ownerAuthority).
     */
    public static View findFocusView(ComponentHolder componentHolder, int index) {
        CastSessionOwner castSessionOwner = (CastSessionOwner) componentHolder.source;
        return castSessionOwner == null ? ((AlertDialog) componentHolder.anchor).getButton(index != 0 ? -1 : -2) : (TextView) (index != 0 ? castSessionOwner.listenerHost : castSessionOwner.ownerAuthority);
    }

    @Override
    public Parser B() {
        // Builds the parser from the factory in first and wraps it in a BitMatrix together with
        // the list in second; e does the same for a given master and media playlist pair.
        return new BitMatrix(((HlsPlaylistParserFactory) this.first).B(), (List) this.second, false);
    }

    @Override
    public Parser e(MasterList masterPlaylist, MediaList mediaPlaylist) {
        return new BitMatrix(((HlsPlaylistParserFactory) this.first).e(masterPlaylist, mediaPlaylist), (List) this.second, false);
    }

    public void failAll(Exception exc, boolean fatal) {
        this.second = null;
        HashSet hashSet = (HashSet) this.first;
        // The set is copied and emptied before any listener is called. A listener that adds or
        // removes itself during fail therefore does not disturb this iteration, and one added at
        // that point is not failed by this pass. A fatal failure is reported with code 1, any
        // other with code 3.
        HeaderBlock snapshot = HeaderBlock.copyOf(hashSet);
        hashSet.clear();
        ListIterator it = snapshot.listIterator(0);
        while (true) {
            if (!it.hasNext()) {
                return;
            } else {
                ((Listener) it.next()).fail(exc, fatal ? 1 : 3);
            }
        }
    }

    /**
     * The session must match on all six fields: channel, session id, generation, revision, sync
     * mode and display mode. If any differs, the init is rejected as sessionInitMismatch and
     * nothing is posted.
     */
    public boolean handleSessionInit(SessionStreamReader init) {
        PointerOverlayView view = (PointerOverlayView) this.second;
        SessionConfig config = (SessionConfig) this.first;
        if (config.channel == init.protocolVersion && config.sessionId.equals(init.sessionId)
                && config.generationId == init.generationId && config.initialContentRevision == init.contentRevision
                && config.syncMode.equals(init.syncMode)
                && config.displayMode.equals(init.displayMode)) {
            // On the main thread the probe and apply run inline. Posting to the main Handler and
            // then blocking here would wait on the very looper that must run the task.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return view.applyMappingProbe(config, init, view.probeMapping(config, init));
            }
            // Off the main thread: post the init to the main thread and wait for its outcome.
            AtomicReference reference = new AtomicReference<>();
            ViewTask viewTask = new ViewTask(1, view);
            InitTask task = new InitTask(view, config, init, reference);
            InitTask fallbackTask = new InitTask(view, config, init, reference);
            DeadlineLatch latch = new DeadlineLatch(0);
            Runnable[] runnables = new Runnable[1];
            // runnables[0] is filled only after construction, so the array handed to
            // DeferredAction ends up holding the action itself.
            DeferredAction action = new DeferredAction(latch, task, fallbackTask, viewTask, runnables);
            runnables[0] = action;
            int state;
            // Handler.post returns false when the message cannot be queued, as when the looper is
            // quitting; then nothing waits and state 5 is recorded.
            if (view.mainHandler.post(action)) {
                synchronized (latch.lock) {
                    // Looping while state is 0 absorbs spurious wakeups. While closed is false,
                    // each pass recomputes the time left and waits only that long; once closed is
                    // true the wait has no deadline.
                    while (latch.state == 0) {
                        if (!latch.closed) {
                            long remaining = latch.deadlineNanos - System.nanoTime();
                            if (remaining <= 0L) {
                                latch.state = 3;
                                break;
                            }
                            try {
                                // Object.wait takes milliseconds plus a nanosecond remainder, so
                                // 2,500,000 ns left becomes wait(2, 500000).
                                latch.lock.wait(remaining / 1000000L, (int) (remaining % 1000000L));
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // The interrupt flag is restored so callers still see it, and
                                // state 4 ends the wait; the branch below does the same.
                                latch.state = 4;
                                break;
                            }
                        } else {
                            try {
                                latch.lock.wait();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                latch.state = 4;
                                break;
                            }
                        }
                    }
                    state = latch.state;
                }
            } else {
                state = 5;
            }
            // Outcome 0 accepts the init. Outcomes 2, 3 and 4 reject it with a reason. Any other
            // outcome returns false without calling reportMapping.
            int outcome = AirPlayHelpers.ordinalOf(state);
            if (outcome == 0) {
                return true;
            }
            if (outcome == 2) {
                // On timeout, whatever probe the task has stored so far is passed on. It may
                // be null if the task never ran.
                view.reportMapping(config, init, "sessionInitUiTimeout", (PositionedLabel) reference.get());
            } else if (outcome == 3) {
                view.reportMapping(config, init, "sessionInitInterrupted", null);
            } else if (outcome == 4) {
                view.reportMapping(config, init, "sessionInitUiUnavailable", null);
            }
        } else {
            view.reportMapping(config, init, "sessionInitMismatch", null);
        }
        return false;
    }

    /**
     * start, pause and stop each submit a SessionEndpoint carrying the shared DisplayMode, told
     * apart only by code 0 for start, 1 for pause and 2 for stop.
     */
    @Override
    public void start() {
        ((FrameProcessor) this.first).submit2(new SessionEndpoint((DisplayMode) this.second, 0));
    }

    @Override
    public void stop() {
        ((FrameProcessor) this.first).submit2(new SessionEndpoint((DisplayMode) this.second, 2));
    }

    @Override
    public void pause() {
        ((FrameProcessor) this.first).submit2(new SessionEndpoint((DisplayMode) this.second, 1));
    }

    /**
     * Frames go through the same processor as the lifecycle commands, wrapped in an Attempt that
     * points back to this object.
     */
    @Override
    public void submitFrame(FramePayload framePayload) {
        ((FrameProcessor) this.first).submit2(new Attempt(this, framePayload));
    }

    @Override
    public void onAttempt(Attempt attempt) {
    }

    /**
     * trackTypes and the output array are parallel, and the first matching type wins. An unmatched
     * type only logs a warning and gets a DiscardingPacketSink instead of throwing.
     */
    public PacketSink getTrackOutput(int trackType) {
        int index = 0;
        while (true) {
            int[] trackTypes = (int[]) this.first;
            if (index >= trackTypes.length) {
                Assertions.warn("BaseMediaChunkOutput", "Unmatched track of type: " + trackType);
                return new DiscardingPacketSink();
            }
            if (trackType == trackTypes[index]) {
                return ((PacketSink[]) this.second)[index];
            }
            index++;
        }
    }

    public void onDisabled(DecoderCounters decoderCounters) {
        // Kind 19 is the video form; every other kind takes the audio path below.
        switch (this.kind) {
            case 19:
                notifyVideoDisabled(decoderCounters);
                return;
            default:
                // Entering and leaving the counters' monitor orders this thread after any writer
                // that updated the counters under the same lock, before the counters are handed to
                // the Handler thread.
                synchronized (decoderCounters) {
                }
                Handler handler = (Handler) this.first;
                if (handler == null) {
                    return;
                }
                // The post hands the counters to the listener's Handler thread; with no handler
                // the event is dropped.
                handler.post(new CountersPost(this, decoderCounters, 1));
                return;
        }
    }

    private void notifyVideoDisabled(DecoderCounters decoderCounters) {
        synchronized (decoderCounters) {
        }
        Handler handler = (Handler) this.first;
        if (handler == null) {
            return;
        }
        handler.post(new CountersDispatch(this, decoderCounters, 0));
    }

    @Override
    public List getCuesAt(long timeUs) {
        switch (this.kind) {
            case 11:
                // Kind 11 keeps start times in second and cue lists in first, matched by index. A
                // time before the first start gives -1 and an empty list.
                int listIndex = Util.floorIndexInList((ArrayList) this.second, Long.valueOf(timeUs), false);
                return listIndex == -1 ? Collections.emptyList() : (List) ((ArrayList) this.first).get(listIndex);
            default:
                int arrayIndex = Util.floorIndex((long[]) this.second, timeUs, false);
                // Array form: one CueRecord per time, with CueRecord.EMPTY marking a gap, so a
                // time that falls in a gap also yields an empty list.
                return (arrayIndex == -1 || ((CueRecord[]) this.first)[arrayIndex] == CueRecord.EMPTY) ? Collections.emptyList() : Collections.singletonList(((CueRecord[]) this.first)[arrayIndex]);
        }
    }

    @Override
    public long getValueAt(int index) {
        switch (this.kind) {
            case 11:
                // Both forms assert 0 <= index < size() before reading the time at that index.
                Assertions.check(index >= 0);
                Assertions.check(index < ((ArrayList) this.second).size());
                return ((Long) ((ArrayList) this.second).get(index)).longValue();
            default:
                Assertions.check(index >= 0);
                Assertions.check(index < ((long[]) this.second).length);
                return ((long[]) this.second)[index];
        }
    }

    @Override
    public int indexOfTime(long timeUs) {
        int result;
        int notFound = -1;
        switch (this.kind) {
            case 11: {
                Long boxedTime = timeUs;
                int apiLevel = Util.apiLevel;
                ArrayList list = (ArrayList) this.second;
                result = Collections.binarySearch(list, boxedTime);
                // A miss returns -(insertion point) - 1. XOR with -1 is bitwise NOT and recovers
                // the insertion point, so -4 becomes 3.
                if (result < 0) {
                    result ^= -1;
                } else {
                    // Skip past every entry equal to the searched time.
                    int size = list.size();
                    // Together these give the first index whose time is strictly greater than
                    // timeUs. With times [10, 20, 20, 30], searching 20 lands on index 1 or 2 and
                    // stops at 3.
                    while (++result < size && ((Comparable) list.get(result)).compareTo(boxedTime) == 0) {
                    }
                }
                // When no later time exists, as for 30 or 40 in that list, the result equals size
                // and -1 is returned.
                return result < list.size() ? result : notFound;
            }
            default:
                result = Util.ceilIndex((long[]) this.second, timeUs, false);
                if (result >= ((long[]) this.second).length) {
                    return notFound;
                }
                return result;
        }
    }

    @Override
    public int countEntries() {
        int size;
        DisplayMode displayMode = (DisplayMode) this.second;
        // The size is read while holding the DisplayMode's monitor, so it is consistent with any
        // writer that also locks that object.
        synchronized (displayMode) {
            size = displayMode.queue.size();
        }
        return size;
    }

    public String getSystemBuid() {
        return ((Properties) this.second).getProperty("SystemBUID");
    }

    public boolean isPaired() {
        // Comparing against the literal first means a missing Paired entry reads as not paired
        // instead of throwing.
        return "true".equals(((Properties) this.second).getProperty("Paired"));
    }

    public synchronized void clearPairing() {
        ((Properties) this.second).remove("Paired");
        ((Properties) this.second).remove("EscrowBag");
        // Both keys are dropped and the file is rewritten while this object's lock is held, so two
        // clearPairing calls cannot interleave their writes.
        persistIdentity();
    }

    public void persistIdentity() {
        AtomicFile atomicFile = (AtomicFile) this.first;
        FileOutputStream startWrite = null;
        try {
            // AtomicFile writes to a separate new file. finishWrite swaps it in and failWrite
            // deletes it, so a failed store leaves the previous identity file in place.
            startWrite = atomicFile.startWrite();
            ((Properties) this.second).store(startWrite, "USB pairing identity v2");
            atomicFile.finishWrite(startWrite);
        } catch (Exception th) {
            if (startWrite != null) {
                atomicFile.failWrite(startWrite);
            }
            // The original exception, checked or not, is rethrown unwrapped through sneakyThrow;
            // if startWrite itself failed there is no stream to discard.
            throw sneakyThrow(th);
        }
    }

    public void verifyIdentity(String str, byte[] devicePublicKey) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, CertificateException, InvalidKeySpecException {
        Properties properties = (Properties) this.second;
        // The cheap checks run first: the stored schema must be "2" and the UDID must equal str,
        // otherwise IllegalStateException is thrown before any cryptography.
        if (!"2".equals(properties.getProperty("Schema")) || !str.equals(properties.getProperty("UDID"))) {
            throw new IllegalStateException("USB identity mismatch");
        }
        // The presented device key is parsed and its encoded form hashed with SHA-256. Flag 2 is
        // Base64.NO_WRAP, so the one-line text must equal the stored DevicePublicKeyHash exactly.
        if (!Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(LegacyMediaUtils.parseDevicePublicKey(devicePublicKey).getEncoded()), 2).equals(properties.getProperty("DevicePublicKeyHash"))) {
            throw new IllegalStateException("USB device key changed; trust must be reset explicitly");
        }
        // A missing property passes null to parseCertificate, which then throws
        // NullPointerException, so all three certificates must be stored.
        X509Certificate rootCertificate = parseCertificate(properties.getProperty("RootCertificate"));
        X509Certificate hostCertificate = parseCertificate(properties.getProperty("HostCertificate"));
        X509Certificate deviceCertificate = parseCertificate(properties.getProperty("DeviceCertificate"));
        rootCertificate.checkValidity();
        hostCertificate.checkValidity();
        deviceCertificate.checkValidity();
        // Each certificate's validity window is checked against the current time first. Then the
        // root must verify against its own key, and both the host and device certificates against
        // the root key; any mismatch throws from verify.
        rootCertificate.verify(rootCertificate.getPublicKey());
        hostCertificate.verify(rootCertificate.getPublicKey());
        deviceCertificate.verify(rootCertificate.getPublicKey());
        // Beyond the hash, the stored device certificate must carry the very key the device
        // presented, compared byte for byte in encoded form.
        if (!Arrays.equals(deviceCertificate.getPublicKey().getEncoded(), LegacyMediaUtils.parseDevicePublicKey(devicePublicKey).getEncoded())) {
            throw new IllegalStateException("stored device certificate key mismatch");
        }
        // Each stored private key must belong to its certificate, which is proven by a signature
        // round trip rather than by comparing key fields.
        verifyKeyPair(rootCertificate, properties.getProperty("RootPrivateKey"));
        verifyKeyPair(hostCertificate, properties.getProperty("HostPrivateKey"));
        // HostID and SystemBUID must both parse as UUIDs; fromString throws
        // IllegalArgumentException on malformed text and NullPointerException when the value is
        // absent.
        UUID.fromString(properties.getProperty("HostID"));
        UUID.fromString(getSystemBuid());
    }

    public static X509Certificate parseCertificate(String str) throws CertificateException {
        // The text is turned into bytes with US-ASCII, which covers PEM and Base64 content, and
        // CertificateFactory reads one certificate from that stream.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(str.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Signs random bytes with the stored private key and checks them against the certificate's public key. */
    public static void verifyKeyPair(X509Certificate x509Certificate, String str) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // The stored key is PEM text whose body is decoded and read as a PKCS#8 RSA private key.
        PrivateKey generatePrivate = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(LegacyMediaUtils.decodePemBody(str)));
        byte[] challenge = new byte[32];
        // A fresh 32-byte challenge on each call means no precomputed signature can pass this
        // check.
        new SecureRandom().nextBytes(challenge);
        Signature instance = Signature.getInstance("SHA256withRSA");
        instance.initSign(generatePrivate);
        instance.update(challenge);
        byte[] sign = instance.sign();
        // Re-initialising the same Signature object for verification resets it, so the challenge
        // has to be fed again before verify.
        instance.initVerify(x509Certificate.getPublicKey());
        instance.update(challenge);
        if (!instance.verify(sign)) {
            throw new IllegalStateException("USB certificate key mismatch");
        }
    }

    public static String pemEncode(String str, byte[] der) {
        StringBuilder sb = AirPlayHelpers.builder("-----BEGIN ", str, "-----\n");
        // Flag 2 is Base64.NO_WRAP, so the whole body sits on one line between the BEGIN and END
        // markers instead of being split into 64-character lines.
        sb.append(Base64.encodeToString(der, 2));
        sb.append("\n-----END ");
        sb.append(str);
        sb.append("-----\n");
        return sb.toString();
    }

    public void onVideoSizeChanged(VideoSize videoSize) {
        Handler handler = (Handler) this.first;
        if (handler == null) {
            return;
        }
        // With no Handler, which is the case when the constructor got no listener, the size change
        // is dropped.
        handler.post(new DispatchRunnable(this, videoSize, 16));
    }

    @Override
    public void setSurfaceSink(SurfaceSink surfaceSink) {
        // This adapter has no output surface; both surface methods always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public Surface getSurface() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void release() {
        // Kind 22 has nothing to release. Kind 23 releases the AudioTrack inside its output and
        // clears running. Every other kind, such as 24, hands its bare AudioTrack to the iosusb
        // Attempt, which is written out in full because Attempt also names app.pipeline.Attempt
        // here.
        switch (this.kind) {
            case 22:
                break;
            case 23: {
                AudioTrackOutput audioTrackOutput = (AudioTrackOutput) this.second;
                audioTrackOutput.audioTrack.release();
                audioTrackOutput.releaseState.running = false;
                break;
            }
            default:
                com.pelvilia.receiver.player.iosusb.Attempt.releaseTrack((AudioTrack) this.second);
                return;
        }
    }

    @Override
    public String encode(String str) {
        try {
            // The JSON is parsed before the counter is read, so a malformed frame throws without
            // using up a sequence number. Otherwise a counter at 5 stamps "seq":5 and moves on to
            // 6.
            return new JSONObject(str).put("seq", ((MessageSender) this.second).sequence.getAndIncrement()).toString();
        } catch (Exception e2) {
            throw new IllegalStateException("invalid outbound frame", e2);
        }
    }

    @Override
    public Object decode(String str) {
        MessageSender messageSender = (MessageSender) this.second;
        TrackInfo trackInfo = messageSender.session;
        KeyedCommand keyedCommand = null;
        try {
            JSONObject jSONObject = new JSONObject(str);
            // A frame is accepted only if protocolVersion is 1, its module id, session id,
            // operation id and three generation fields each equal the matching session field, and
            // seq is positive; every other frame decodes to null.
            if (MessageSender.optBoundedLong(jSONObject, "protocolVersion", 9007199254740991L) == 1L && trackInfo.mediaId.equals(MessageSender.optString(jSONObject, "moduleId")) && trackInfo.label.equals(MessageSender.optString(jSONObject, "sessionId")) && trackInfo.startTimeMs == MessageSender.optBoundedLong(jSONObject, "senderGeneration", 9007199254740991L) && trackInfo.endTimeMs == MessageSender.optBoundedLong(jSONObject, "mediaRevision", 9007199254740991L) && trackInfo.language.equals(MessageSender.optString(jSONObject, "operationId")) && trackInfo.durationMs == MessageSender.optBoundedLong(jSONObject, "receiverGeneration", 9007199254740991L) && MessageSender.optBoundedLong(jSONObject, "seq", 9007199254740991L) > 0) {
                String optString = MessageSender.optString(jSONObject, "type");
                // session_init and heartbeat_ack carry no payload. web_page_control is the only
                // type that builds an InputEvent, and any other type yields null.
                if ("session_init".equals(optString) || "heartbeat_ack".equals(optString)) {
                    keyedCommand = new KeyedCommand(optString, null);
                } else if ("web_page_control".equals(optString)) {
                    String requestId = MessageSender.optString(jSONObject, "requestId");
                    String action = MessageSender.optString(jSONObject, "action");
                    String direction = jSONObject.has("direction") ? MessageSender.optString(jSONObject, "direction") : "";
                    // A missing direction defaults to empty and a missing amountPermille to 200. A
                    // present amount is read with a 4294967295 cap, and a negative result or a
                    // missing requestId or action rejects the frame.
                    long amountPermille = jSONObject.has("amountPermille") ? MessageSender.optBoundedLong(jSONObject, "amountPermille", 4294967295L) : 200L;
                    if (requestId != null && action != null && direction != null && amountPermille >= 0L) {
                        InputEvent inputEvent = new InputEvent(requestId, MessageSender.optBoundedLong(jSONObject, "requestSequence", 9007199254740991L), MessageSender.optBoundedLong(jSONObject, "navigationGeneration", 9007199254740991L), action, direction, (int) amountPermille);
                        // The event must still pass its own isValid check before a command is
                        // returned.
                        if (inputEvent.isValid()) {
                            keyedCommand = new KeyedCommand(optString, inputEvent);
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
        // null covers every rejection, including text that failed to parse, since the catch
        // swallows all exceptions.
        return keyedCommand;
    }

    @Override
    public boolean isInit(Object obj) {
        // Both tests compare the label against the same type strings decode stores in its
        // KeyedCommand.
        return "session_init".equals(((KeyedCommand) obj).label);
    }

    @Override
    public boolean isHeartbeat(Object obj) {
        return "heartbeat_ack".equals(((KeyedCommand) obj).label);
    }

    @Override
    public int maxBytes(String str) {
        // The limit is the same for every frame; str is not inspected.
        return 32768;
    }

    @Override
    public boolean isKeepAlive(Object obj) {
        KeyedCommand keyedCommand = (KeyedCommand) obj;
        // Keep-alive holds while the sender is not stopped and the session flags report ready.
        return !((MessageSender) this.second).stopped && ((SessionFlags) this.first).isReady();
    }

    @Override
    public boolean canMerge(String str, String previous) {
        // Merging needs a previous frame and both frames typed web_page_state. The check is a
        // substring match on compact JSON, so "type": "web_page_state" written with a space would
        // not match.
        return previous != null && str.contains("\"type\":\"web_page_state\"") && previous.contains("\"type\":\"web_page_state\"");
    }

    public synchronized Map getUnmodifiableMap() {
        // Built once, under this object's lock, from a new HashMap copy of first, so later changes
        // to first do not show in the returned map.
        if ((Map) this.second == null) {
            this.second = Collections.unmodifiableMap(new HashMap<>((HashMap) this.first));
        }
        return (Map) this.second;
    }

    public Extractor createExtractor(Object... args) {
        Constructor<?> constructor;
        AtomicBoolean atomicBoolean = (AtomicBoolean) this.second;
        synchronized (atomicBoolean) {
            // Once the extension class is known to be missing, calls return null at once without
            // another lookup.
            if (((AtomicBoolean) this.second).get()) {
                constructor = null;
            } else {
                try {
                    constructor = ((PlayerBundleFactory) this.first).loadExtractorConstructor();
                } catch (ClassNotFoundException unused) {
                    ((AtomicBoolean) this.second).set(true);
                    // Only a missing class is remembered. Any other loading failure is thrown as a
                    // RuntimeException, and the next call tries again.
                    constructor = null;
                } catch (Exception e2) {
                    throw new RuntimeException("Error instantiating extension", e2);
                }
            }
        }
        // Instantiation happens outside the lock, so concurrent callers are serialised only for
        // the lookup.
        if (constructor == null) {
            return null;
        }
        try {
            return (Extractor) constructor.newInstance(args);
        } catch (Exception e2) {
            throw new IllegalStateException("Unexpected error creating extractor", e2);
        }
    }

    public FrameTimer readTimestamp() {
        switch (this.kind) {
            case 23: {
                AudioTrackOutput output = (AudioTrackOutput) this.second;
                FrameTimer frameTimer = null;
                // The track is queried when there is no fallback buffer, or when output is playing
                // and at least one frame has been submitted.
                if (output.fallbackBuffer == null || output.playing && output.framesSubmitted != 0L) {
                    long nanoTime = System.nanoTime();
                    // With a fallback buffer, the query is also skipped until the clock tracker's
                    // retry time is reached.
                    if (output.fallbackBuffer == null || nanoTime >= output.clockTracker.nextRetryTimeUs) {
                        boolean reliable = false;
                        try {
                            boolean timestamp = output.audioTrack.getTimestamp((AudioTimestamp) this.first);
                            long nanoTime2 = System.nanoTime();
                            AudioTimestamp audioTimestamp = (AudioTimestamp) this.first;
                            // A timestamp counts as fresh only if it is positive, not in the future and under 100 ms old.
                            reliable = timestamp && audioTimestamp.framePosition > 0L && audioTimestamp.nanoTime > 0L
                                    && audioTimestamp.nanoTime <= nanoTime2 && nanoTime2 - audioTimestamp.nanoTime <= 100000000L;
                            // A timer is returned whenever getTimestamp succeeds, even if the
                            // freshness test failed. With a positive frame position, a timestamp
                            // 50 ms old is returned and marked reliable, while one 150 ms old is
                            // returned but reported unreliable.
                            if (timestamp) {
                                frameTimer = new FrameTimer(audioTimestamp.framePosition, audioTimestamp.nanoTime);
                            }
                        } finally {
                            // getClass() throws NullPointerException if flushGuard is null.
                            // Because this runs in finally, the tracker learns of every attempt
                            // while a fallback buffer exists, including one where getTimestamp
                            // threw.
                            output.flushGuard.getClass();
                            if (output.fallbackBuffer != null) {
                                output.clockTracker.update(nanoTime, System.nanoTime(), reliable);
                            }
                        }
                    }
                }
                return frameTimer;
            }
            default:
                // Kind 24 has no freshness logic: any successful query becomes a FrameTimer, and a
                // failed one gives null.
                return ((AudioTrack) this.second).getTimestamp((AudioTimestamp) this.first)
                        ? new FrameTimer(((AudioTimestamp) this.first).framePosition,
                                ((AudioTimestamp) this.first).nanoTime)
                        : null;
        }
    }

    @Override
    public int size() {
        // Kind 11 counts entries in the list form, and every other kind uses the long[] length.
        switch (this.kind) {
            case 11:
                return ((ArrayList) this.second).size();
            default:
                return ((long[]) this.second).length;
        }
    }

    public void clearRefs() {
        // Once both slots are null, onDisabled and onVideoSizeChanged treat this object as having
        // no handler and drop their events.
        this.first = null;
        this.second = null;
    }

    public void resolve(ComponentHolder dialogWrapper, boolean executeAction) {
        DispatchConfirmation listener;
        // Only the holder currently stored in second is handled, so a stale or repeated call
        // returns at once.
        if ((ComponentHolder) this.second != dialogWrapper) {
            return;
        }
        // second and store are cleared before any callback runs, so a re-entrant resolve for the
        // same holder finds nothing to do and the listener completes at most once.
        this.second = null;
        listener = (DispatchConfirmation) dialogWrapper.store;
        dialogWrapper.store = null;
        ((PendingFrame) dialogWrapper.owner).clear();
        // dismiss runs inside try so that the listener in finally is completed with executeAction
        // even if dismiss throws.
        try {
            Dialog dialog = (AlertDialog) dialogWrapper.anchor;
            if (dialog != null) {
                dialog.dismiss();
            }
        } finally {
            if (listener != null) {
                listener.complete(executeAction);
            }
        }
    }

    /** resolve under the name the web-page session's release uses. */
    public void detachHolder(ComponentHolder dialogWrapper, boolean executeAction) {
        resolve(dialogWrapper, executeAction);
    }

    /** resolve under the name the web-page client's page callbacks use. */
    public void refresh(ComponentHolder dialogWrapper, boolean executeAction) {
        resolve(dialogWrapper, executeAction);
    }

    public void moveFocus(ComponentHolder holder, int index) {
        if ((ComponentHolder) this.second == holder) {
            // Only the active holder with a dialog can take focus; a non-zero index picks the
            // positive button, as in findFocusView.
            if (((AlertDialog) holder.anchor) != null) {
                View button = findFocusView(holder, index);
                if (button != null) {
                    button.setFocusableInTouchMode(true);
                    button.requestFocus();
                }
            }
        }
    }

    public void parseCursorMessage(String str) {
        CursorMessage message = null;
        // Validation runs first, and only a fully valid cursor message becomes a CursorMessage.
        // Empty text, text over 4096 characters, other types and any failed check leave message
        // null, and the text goes to handleOtherMessage.
        if (str.length() != 0 && str.length() <= 4096) {
            String type = CursorMessage.readString(64, str, "type");
            if ("cursor_asset_offer".equals(type) || "cursor_asset_data".equals(type) || "cursor_bind".equals(type)) {
                String sessionId = CursorMessage.readString(128, str, "sessionId");
                String assetId = CursorMessage.readString(64, str, "assetId");
                long generationId = CursorMessage.readLong(str, "generationId");
                // The session id must be non-empty, the generation positive and the asset id
                // exactly 64 characters long.
                if (sessionId.length() != 0 && generationId > 0L && assetId.length() == 64) {
                    // The asset id must be lowercase hex.
                    boolean hexId = true;
                    for (int index = 0; index < assetId.length(); index++) {
                        char charAt = assetId.charAt(index);
                        // Only 0-9 and a-f pass, so an upper-case hex digit is rejected like any
                        // other character.
                        if ((charAt < '0' || charAt > '9') && (charAt < 'a' || charAt > 'f')) {
                            hexId = false;
                            break;
                        }
                    }
                    if (hexId) {
                        if ("cursor_asset_offer".equals(type)) {
                            int width = (int) CursorMessage.readLong(str, "width");
                            int height = (int) CursorMessage.readLong(str, "height");
                            int hotspotX = (int) CursorMessage.readLong(str, "hotspotX");
                            int hotspotY = (int) CursorMessage.readLong(str, "hotspotY");
                            int encodedBytes = (int) CursorMessage.readLong(str, "encodedBytes");
                            int chunkCount = (int) CursorMessage.readLong(str, "chunkCount");
                            // Offer limits: PNG only, width and height 1 to 128, hotspot inside
                            // the image, 1 to 65536 encoded bytes and 1 to 40 chunks. A 32x32
                            // cursor with hotspot (32, 0) therefore fails, because hotspotX must
                            // stay below width.
                            if ("png".equals(CursorMessage.readString(16, str, "encoding")) && width > 0 && height > 0
                                    && width <= 128 && height <= 128 && hotspotX >= 0 && hotspotX < width
                                    && hotspotY >= 0 && hotspotY < height && encodedBytes > 0 && encodedBytes <= 65536
                                    && chunkCount > 0 && chunkCount <= 40) {
                                message = new CursorMessage(type, sessionId, generationId, assetId, width, height,
                                        hotspotX, hotspotY, encodedBytes, -1, chunkCount, "", -1L, -1L, Float.NaN,
                                        Float.NaN);
                            }
                        } else if ("cursor_asset_data".equals(type)) {
                            int chunkIndex = (int) CursorMessage.readLong(str, "chunkIndex");
                            int chunkCount = (int) CursorMessage.readLong(str, "chunkCount");
                            String data = CursorMessage.readString(3000, str, "data");
                            // chunkIndex must lie in 0..chunkCount-1, so chunkIndex 3 with
                            // chunkCount 3 fails; data must be 1 to 2800 characters long.
                            if (chunkCount > 0 && chunkCount <= 40 && chunkIndex >= 0 && chunkIndex < chunkCount
                                    && data.length() != 0 && data.length() <= 2800) {
                                message = new CursorMessage(type, sessionId, generationId, assetId, 0, 0, 0, 0, 0,
                                        chunkIndex, chunkCount, data, -1L, -1L, Float.NaN, Float.NaN);
                            }
                        } else {
                            long contentRevision = CursorMessage.readLong(str, "contentRevision");
                            long transformRevision = CursorMessage.readLong(str, "transformRevision");
                            float widthNorm = Float.NaN;
                            try {
                                // If reading or parsing either norm fails, the value stays NaN,
                                // and isValidNorm then decides whether the bind is accepted.
                                widthNorm = Float.parseFloat(CursorMessage.readRaw(str, "renderWidthNorm"));
                            } catch (RuntimeException e) {
                            }
                            float heightNorm = Float.NaN;
                            try {
                                heightNorm = Float.parseFloat(CursorMessage.readRaw(str, "renderHeightNorm"));
                            } catch (RuntimeException e) {
                            }
                            if (contentRevision >= 0L && transformRevision >= 0L && CursorMessage.isValidNorm(widthNorm)
                                    && CursorMessage.isValidNorm(heightNorm)) {
                                message = new CursorMessage(type, sessionId, generationId, assetId, 0, 0, 0, 0, 0, -1,
                                        0, "", contentRevision, transformRevision, widthNorm, heightNorm);
                            }
                        }
                    }
                }
            }
        }
        if (message == null) {
            PointerOverlayView.handleOtherMessage((PointerOverlayView) this.second, (SessionConfig) this.first, str);
            return;
        }
        PointerOverlayView view = (PointerOverlayView) this.second;
        SessionConfig config = (SessionConfig) this.first;
        // Messages for another session id or generation are dropped silently, with no
        // acknowledgement.
        if (!config.sessionId.equals(message.sessionId) || config.generationId != message.generationId) {
            return;
        }
        if ("cursor_asset_offer".equals(message.type)) {
            boolean hit;
            synchronized (view.stateLock) {
                // Each branch re-checks under stateLock that the view still belongs to this
                // config, so a message arriving after a session switch changes nothing.
                if (view.session != config) {
                    return;
                }
                DecodedImage cached = (DecodedImage) view.cacheLru.get(message.assetId);
                // A cached image counts as a hit only if its size and hotspot also match the
                // offer, so a cached image with the same id but another hotspot is requested
                // again.
                hit = cached != null && cached.assetId.equals(message.assetId) && cached.width == message.width
                        && cached.height == message.height && cached.hotspotX == message.hotspotX
                        && cached.hotspotY == message.hotspotY;
                if (!hit) {
                    // Keep at most four pending uploads, dropping the oldest first.
                    while (view.pendingCache.size() >= 4) {
                        Iterator iterator = view.pendingCache.keySet().iterator();
                        if (!iterator.hasNext()) {
                            break;
                        }
                        iterator.next();
                        iterator.remove();
                    }
                    view.pendingCache.put(message.assetId, new EncodedImage(message));
                }
            }
            // The HIT or NEED acknowledgement is sent after stateLock is released.
            view.sendAssetAck(config, message.assetId, hit ? "HIT" : "NEED");
        } else if ("cursor_asset_data".equals(message.type)) {
            EncodedImage complete;
            synchronized (view.stateLock) {
                if (view.session != config) {
                    return;
                }
                EncodedImage pending = (EncodedImage) view.pendingCache.get(message.assetId);
                // Data for an unknown asset, or with a chunk count other than the offer's, is
                // ignored. The equal count also keeps chunkIndex, already checked against
                // chunkCount, inside chunks.
                if (pending == null || !pending.assetId.equals(message.assetId)
                        || pending.chunks.length != message.chunkCount) {
                    return;
                }
                String[] chunks = pending.chunks;
                int chunkIndex = message.chunkIndex;
                // A repeated chunk is neither stored again nor counted, so received reaches
                // chunks.length only after every index has arrived once.
                if (chunks[chunkIndex] == null) {
                    chunks[chunkIndex] = message.data;
                    pending.received++;
                }
                // The completed entry is removed under the lock, so only one message thread hands
                // it to the executor.
                if (pending.received == chunks.length) {
                    view.pendingCache.remove(message.assetId);
                    complete = pending;
                } else {
                    complete = null;
                }
            }
            if (complete != null) {
                try {
                    // Decoding runs on the executor outside stateLock; if the executor refuses the
                    // task, the sender is told REJECTED.
                    view.executor.execute(new TaskRunnable(0, view, complete, config));
                } catch (RejectedExecutionException e) {
                    view.sendAssetAck(config, complete.assetId, "REJECTED");
                }
            }
        } else if ("cursor_bind".equals(message.type)) {
            boolean found;
            synchronized (view.stateLock) {
                // A bind must name the content revision the view last recorded; an outdated bind
                // is dropped without an acknowledgement.
                if (view.session != config || message.contentRevision != view.lastContentRevision) {
                    return;
                }
                DecodedImage image = (DecodedImage) view.cacheLru.get(message.assetId);
                found = image != null;
                if (found) {
                    view.cursorAsset = image;
                    view.boundAssetId = message.assetId;
                    view.lastAssetContentRevision = message.contentRevision;
                    view.lastAssetTransformRevision = message.transformRevision;
                    view.cursorScaleX = message.widthNorm;
                    view.cursorScaleY = message.heightNorm;
                    // A bind moves the state to READY_TO_ACTIVATE only in a mirror session with no
                    // activation pending, when the bound asset is the mapped cursor asset and both
                    // revisions equal the last mapped ones.
                    if (config.isMirrorSession() && !view.activationPending && view.boundAssetId.equals(view.cursorAssetId)
                            && view.lastAssetContentRevision == view.lastMappedContentRevision
                            && view.lastAssetTransformRevision == view.lastMappedTransformRevision) {
                        view.state = "READY_TO_ACTIVATE";
                    }
                }
            }
            if (!found) {
                view.sendAssetAck(config, message.assetId, "NEED");
            }
            // Every bind that passed the session and revision checks triggers a redraw, whether or
            // not the image was found.
            view.postInvalidate();
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of generic erasure this cast is unchecked, so a checked exception leaves as
        // itself. The RuntimeException return type lets callers write throw sneakyThrow(...) so
        // the compiler sees the branch end.
        throw (T) thrown;
    }
}
