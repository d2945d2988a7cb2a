/*
 * Runs one USB session with an Apple device that exposes the QuickTime raw-bulk interface. It
 * finds or re-finds the device, waits for permission, opens and checks the connection, selects the
 * configuration and claims the interface with its bulk endpoints. runLoop then moves bytes between
 * those endpoints and a native protocol handle, and turns the native side's encoded events into
 * video, audio-format and PCM callbacks. stop() sends native stop frames, retires the bulk I/O and
 * calls retire() to release the interface, retire the control session, send a control reset and
 * close the connection. close() signals the worker thread, waits for it and retires from the
 * caller only when canRetireNow() allows; phase, the one-shot flags and the failure fields are
 * shared across these threads.
 */
package com.pelvilia.receiver.player.iosusb;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import app.cache.net.MultiEventReceiver;
import player.legacy.LegacyPlayerUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

public final class IosUsbDevices implements Closeable {
    /**
     * Vendor-specific class and protocol value 0xff; isQuickTimeInterface also requires subclass
     * 42, alternate setting 0 and two endpoints.
     */
    private static final int QUICKTIME_VENDOR_CLASS = 0xff;
    private static final int QUICKTIME_PROTOCOL = 0xff;
    /**
     * Action of the broadcast wrapped in permissionIntent, the PendingIntent handed to
     * requestPermission.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.pelvilia.receiver.player.iosusb.USB_PERMISSION";

    // Retirement phases; the number in progress is reported when a step fails.
    private static final int PHASE_STOP_WRITE = 1;
    private static final int PHASE_BULK_RETIRE = 2;
    private static final int PHASE_CONTROL_RELEASE = 3;
    private static final int PHASE_QT_RELEASE = 4;
    private static final int PHASE_CONTROL_RESET = 5;
    private static final int PHASE_CONNECTION_CLOSE = 6;
    /**
     * Set only at the end of a retire() that ran every step; the three phases after it are set
     * only by the cleanup in stop()'s finally block.
     */
    private static final int PHASE_COMPLETE = 7;
    private static final int PHASE_NATIVE_DESTROY = 8;
    private static final int PHASE_RECEIVER_UNREGISTER = 9;
    private static final int PHASE_INTENT_CANCEL = 10;

    public final Context context;
    public final UsbManager usbManager;
    /**
     * Its first item is the expected UsbDevice and its second the expected serial string, as
     * openConnection reads them.
     */
    public final EncryptedPayload target;
    public final SessionCallbacks listener;
    /**
     * stop() unregisters it only while receiverRegistered is true.
     */
    public final MultiEventReceiver detachReceiver;
    public final PendingIntent permissionIntent;

    // Retirement attempts from different threads must not overlap.
    public final AtomicBoolean retireBusy = new AtomicBoolean();

    /**
     * One-shot latches: failureReported lets reportFailure forward a single failure, closeCalled
     * makes close() signal the worker once, and releaseCalled is set once close() sees the
     * transport retired.
     */
    public final AtomicBoolean failureReported = new AtomicBoolean();
    public final AtomicBoolean closeCalled = new AtomicBoolean();
    public final AtomicBoolean releaseCalled = new AtomicBoolean();
    /**
     * Daemon thread started at most once by start(); close() interrupts or unparks it and then
     * joins it.
     */
    public final Thread worker = new Thread(new IosUsbTask(1, this), "IosUsbTransport");

    /**
     * Device whose presence checkDetached probes; while null, checkDetached never reports a
     * detach.
     */
    public volatile UsbDevice attachedDevice;
    public UsbDeviceConnection connection;
    public UsbInterface claimedInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    /**
     * Cleared by stop() after its retire call, so a later stop skips the bulk steps.
     */
    public IosUsbBulkIo bulkIo;
    public UsbControlSession controlSession;
    public boolean receiverRegistered;
    /**
     * Zero means no native handle; stop() destroys a nonzero one and then zeroes it.
     */
    public long nativeHandle;
    /**
     * Grown by pumpOutbound when the native side asks for more room, up to 65536 bytes.
     */
    public byte[] outboundBuffer = new byte[8192];
    /**
     * Bytes of the frame in outboundBuffer not yet written; while nonzero, pumpOutbound resends
     * that frame instead of fetching a new one.
     */
    public int pendingOutLength;

    /**
     * One-shot guards for retire(): a second QT release or a second connection close throws, a
     * second control reset is skipped; resetAllowed must be true for the reset to be sent.
     */
    public boolean qtReleased;
    public boolean connectionClosed;
    public boolean controlReleased;
    public boolean resetAllowed;

    /**
     * Step that retirement is in; recordFailure logs it when a step throws.
     */
    public volatile int phase;

    // First retirement failure.
    public volatile Throwable failure;
    /**
     * Zero until recordFailure first runs, then the phase that failed first; phases start at 1, so
     * zero cannot clash with a real phase.
     */
    public volatile int failedPhase;
    /**
     * Ends runLoop and every wait through checkInterrupted, stops start() from launching the
     * worker, and silences reportFailure.
     */
    public volatile boolean stopRequested;

    /**
     * Sticky once true; checkDetached stops probing afterwards.
     */
    public volatile boolean detached;
    public volatile boolean ioFailed;
    public volatile boolean controlResetSent;

    // True once the stop path has handed the raw connection over to retirement.
    public volatile boolean rawOpened;

    /**
     * Set first thing in stop(); close() then only unparks the worker instead of interrupting it.
     */
    public volatile boolean stopping;
    public volatile boolean retired;
    /**
     * About 900 ms after stop() began; shared with the control session and bounding every stop
     * write, flush and reset.
     */
    public volatile long stopDeadline;
    public volatile long closeDeadline;
    /**
     * Compared with the device name in awaitPermission; a match ends the wait as denied.
     */
    public volatile String deniedDeviceName;

    public IosUsbDevices(Context context, EncryptedPayload target, SessionCallbacks listener) {
        // Holding the application context ties the PendingIntent and receiver to the app rather
        // than to a shorter-lived component.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.target = target;
        this.listener = listener;
        detachReceiver = new MultiEventReceiver(
                5,
                this);
        // The intent stays mutable so the system can add the device and grant extras; from API 31
        // that must be stated with FLAG_MUTABLE. The identity hash keeps each instance's
        // permission intent separate, and the explicit package limits delivery to this app.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        permissionIntent = PendingIntent.getBroadcast(
                this.context,
                System.identityHashCode(this),
                new Intent(ACTION_USB_PERMISSION).setPackage(this.context.getPackageName()),
                flags);
    }

    // Short, bounded description of a failure for logging.
    public static String describe(Throwable error) {
        // getMessage may be null, which string concatenation renders as the text null. Example: a
        // 200-character result keeps only its first 160 characters.
        String description = error.getClass().getSimpleName()
                + ": "
                + error.getMessage();
        return description.length() > 160
                ? description.substring(0, 160)
                : description;
    }

    /**
     * True if any configuration has an alternate-setting-0 interface whose name contains Valeria;
     * interfaces with a null name are skipped rather than failing.
     */
    public static boolean hasValeriaInterface(UsbDevice device) {
        for (int configurationIndex = 0; configurationIndex < device.getConfigurationCount(); configurationIndex++) {
            UsbConfiguration configuration = device.getConfiguration(configurationIndex);
            for (int interfaceIndex = 0; interfaceIndex < configuration.getInterfaceCount(); interfaceIndex++) {
                UsbInterface networkInterface = configuration.getInterface(interfaceIndex);
                String name = networkInterface.getName();
                if (networkInterface.getAlternateSetting() == 0 && name != null && name.contains("Valeria")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Apple vendor ID and the product-ID range accepted as iOS devices.
    public static boolean isIosDevice(UsbDevice device) {
        // The range is inclusive: product IDs 0x1290 and 0x12af pass, 0x12b0 does not.
        return device != null
                && device.getVendorId() == 0x05ac
                && device.getProductId() >= 0x1290
                && device.getProductId() <= 0x12af;
    }

    // Exact subclass, protocol, and endpoint count distinguish the QuickTime raw-bulk interface.
    public static boolean isQuickTimeInterface(UsbInterface networkInterface) {
        return networkInterface.getInterfaceClass() == QUICKTIME_VENDOR_CLASS
                && networkInterface.getInterfaceSubclass() == 42
                && networkInterface.getInterfaceProtocol() == QUICKTIME_PROTOCOL
                && networkInterface.getAlternateSetting() == 0
                && networkInterface.getEndpointCount() == 2;
    }

    // Extracts the numeric code from a "USB raw result=<code>" message, else 0.
    public static int parseResultCode(Throwable error) {
        // Example: a message of USB raw result= -5 gives -5 after trimming; USB raw result=abc,
        // another prefix or a null message gives 0, so 0 also stands for no code.
        String message = error.getMessage();
        if (message == null) {
            return 0;
        }
        final String prefix = "USB raw result=";
        if (!message.startsWith(prefix)) {
            return 0;
        }
        try {
            return Integer.parseInt(message.substring(prefix.length()).trim());
        } catch (NumberFormatException error2) {
            return 0;
        }
    }

    public final synchronized void start() {
        // Does nothing once the worker has left the NEW state or a stop was requested, so the
        // thread starts at most once and never after close().
        if (worker.getState() != Thread.State.NEW || stopRequested) {
            return;
        }
        ioTimeoutA = 1565;
        ioTimeoutB = 1565;
        started = true;
        worker.setDaemon(true);
        worker.start();
    }

    public int ioTimeoutA;
    public int ioTimeoutB;
    public boolean started;

    /**
     * Each round checks the device and control session, reads the bulk IN endpoint, feeds what
     * arrived to the native side, fails after 15 s without data, polls again, writes pending
     * outbound frames without waiting and drains up to 128 events. It returns only when
     * stopRequested turns true, whether set from outside or by a type 5 event.
     */
    public final void runLoop() throws NativeException, InterruptedException {
        byte[] buffer = new byte[16384];
        long openedAt = SystemClock.elapsedRealtime();
        // The poll's result is the timeout argument of the next read; after each round it is
        // refreshed by a new poll.
        int timeoutMicros = IosUsbBridge.nativePoll(
                nativeHandle,
                SystemClock.elapsedRealtimeNanos() / 1000L);
        // Starts at openedAt so the silence check has a base before any bytes arrive; each read
        // with data moves it forward.
        long refreshedAt = openedAt;
        boolean receivedMedia = false;

        while (!stopRequested) {
            // Throws DETACHED when the device left the list or changed identity, and
            // InterruptedException once a stop was requested.
            requireAttached(attachedDevice);
            UsbControlSession session = controlSession;
            if (session != null) {
                // Code -19 is the same code that stop() treats as a detach.
                if (session.aborted) {
                    throw new NativeException(
                            -19,
                            "IOS_USB_DETACHED",
                            null);
                }
                // The IllegalStateException thrown here is caught just below, so the session's
                // failure reaches the caller as the cause of a CONTROL_FAILED NativeException with
                // code 0.
                try {
                    UsbControlSession currentSession = controlSession;
                    if (currentSession.failure != null) {
                        throw new IllegalStateException("USB control session failed", currentSession.failure);
                    }
                } catch (RuntimeException error) {
                    throw new NativeException(
                            0,
                            "IOS_USB_CONTROL_FAILED",
                            error);
                }
            }

            int received;
            try {
                // A RuntimeException from the read keeps the numeric code embedded in its message,
                // through parseResultCode, or 0 when there is none.
                received = bulkIo.transfer(buffer, 16384, timeoutMicros, true);
            } catch (RuntimeException error) {
                throw new NativeException(
                        parseResultCode(error),
                        "IOS_USB_IO_FAILED",
                        error);
            }

            long now = SystemClock.elapsedRealtime();
            // A read with data restarts the silence clock; a zero result falls through to the
            // timeout check.
            if (received > 0) {
                if (!IosUsbBridge.nativeFeed(
                        nativeHandle,
                        buffer,
                        received,
                        SystemClock.elapsedRealtimeNanos() / 1000L)) {
                    throw new NativeException("IOS_USB_PROTOCOL_ERROR");
                }
                refreshedAt = now;
                receivedMedia = true;
            } else if (!receivedMedia && now - openedAt >= 15000L || now - refreshedAt >= 15000L) {
                long protocolState = IosUsbBridge.nativeProtocolState(nativeHandle);
                // No data ever gives NO_FIRST_BYTES; data but a zero upper half of the native
                // state gives PARTIAL_FRAME_TIMEOUT; otherwise bits 0x30 choose MEDIA_STALLED over
                // HANDSHAKE_STALLED. Example: state 0x0000000100000010 has a nonzero upper half
                // and bit 0x10 set, so MEDIA_STALLED.
                String timeoutMessage = receivedMedia
                        ? protocolState >>> 32 != 0L
                        ? (protocolState & 0x30L) != 0L ? "IOS_USB_MEDIA_STALLED" : "IOS_USB_HANDSHAKE_STALLED"
                        : "IOS_USB_PARTIAL_FRAME_TIMEOUT"
                        : "IOS_USB_NO_FIRST_BYTES";
                throw new NativeException(timeoutMessage);
            }

            timeoutMicros = IosUsbBridge.nativePoll(
                    nativeHandle,
                    SystemClock.elapsedRealtimeNanos() / 1000L);
            // Long.MAX_VALUE makes the write non-waiting, so a blocked OUT endpoint cannot hold up
            // the next read; an unsent frame stays pending for the next round.
            pumpOutbound(Long.MAX_VALUE);

            // At most 128 events per round so reading resumes even while the native side keeps
            // producing; leftovers are taken next round.
            for (int eventIndex = 0; eventIndex < 128 && !stopRequested; eventIndex++) {
                byte[] encoded = IosUsbBridge.nativeTakeEvent(nativeHandle);
                if (encoded == null) {
                    break;
                }
                UsbEvent event;
                // Shorter than the 44-byte header, a bad magic or version, or out-of-range lengths
                // all yield a null event and IOS_USB_EVENT_INVALID.
                if (encoded.length < 44) {
                    event = null;
                } else {
                    ByteBuffer header = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
                    // 44-byte little-endian header: magic, version 1, type, argument, flags,
                    // numeric fields, timestamp and the lengths of three trailing payloads.
                    if (header.getInt(0) == 1112757577 && (encoded[4] & 0xff) == 1) {
                        int type = encoded[5] & 0xff;
                        int arg1 = encoded[6] & 0xff;
                        byte flags = encoded[7];
                        boolean keyFrame = (flags & 1) != 0;
                        // Rotation is defined only for type 2 with flag bit 1 set, else -1.
                        // Example: flags 0x0B sets bit 0 (key frame) and bit 1, and (0x0B >> 2) &
                        // 3 = 2 gives 180 degrees.
                        int rotation = type == 2 && (flags & 2) != 0 ? ((flags & 0xff) >> 2 & 3) * 90 : -1;
                        int arg2 = header.getInt(8);
                        int arg3 = header.getInt(12);
                        int arg4 = header.getInt(16);
                        // Masking reads both 16-bit fields as unsigned, 0 to 65535.
                        int arg5 = header.getShort(20) & 0xffff;
                        int arg6 = header.getShort(22) & 0xffff;
                        long timestamp = header.getLong(24);
                        int dataLength = header.getInt(32);
                        int config1Length = header.getInt(36);
                        int config2Length = header.getInt(40);
                        // The sum is done in long, so large lengths cannot overflow int and slip
                        // past the bound. Example: a 100-byte array with lengths 40, 10 and 6
                        // passes, since 40 + 44 + 10 + 6 = 100.
                        if (dataLength >= 0 && config1Length >= 0 && config2Length >= 0
                                && dataLength + 44L + config1Length + config2Length <= encoded.length) {
                            byte[] data;
                            // Empty payloads share UsbEvent.EMPTY instead of allocating.
                            if (dataLength <= 0) {
                                data = UsbEvent.EMPTY;
                            } else {
                                data = new byte[dataLength];
                                System.arraycopy(encoded, 44, data, 0, dataLength);
                            }
                            // Payloads sit back to back after the header: data at offset 44,
                            // config1 right after data, config2 right after config1.
                            int config1Offset = dataLength + 44;
                            byte[] config1;
                            if (config1Length <= 0) {
                                config1 = UsbEvent.EMPTY;
                            } else {
                                config1 = new byte[config1Length];
                                System.arraycopy(encoded, config1Offset, config1, 0, config1Length);
                            }
                            int config2Offset = config1Offset + config1Length;
                            byte[] config2;
                            if (config2Length <= 0) {
                                config2 = UsbEvent.EMPTY;
                            } else {
                                config2 = new byte[config2Length];
                                System.arraycopy(encoded, config2Offset, config2, 0, config2Length);
                            }
                            event = new UsbEvent(type, arg1, arg2, arg3, arg4, arg5, arg6,
                                    keyFrame, rotation, timestamp, data, config1, config2);
                        } else {
                            event = null;
                        }
                    } else {
                        event = null;
                    }
                }
                if (event == null) {
                    throw new NativeException("IOS_USB_EVENT_INVALID");
                }
                // Type 1 passes video format fields and two config blobs, 2 a video packet, 3 the
                // PCM format, 4 PCM data for the media sink, 5 ends the loop and 6 is a native
                // protocol error; other types are invalid.
                switch (event.type) {
                    case 1:
                        listener.onVideoFormat(
                                event.arg1,
                                event.arg2,
                                event.arg3,
                                event.config1,
                                event.config2);
                        break;
                    case 2:
                        listener.onVideoPacket(
                                event.data,
                                event.timestamp,
                                event.keyFrame,
                                event.rotation);
                        break;
                    case 3:
                        listener.onPcmFormat(
                                event.arg4,
                                event.arg5,
                                event.arg6);
                        break;
                    case 4: {
                        byte[] pcm = event.data;
                        long timestamp = event.timestamp;
                        // With no sink, the PCM packet is dropped without any report.
                        Attempt queue = listener.session.mediaSink;
                        if (queue != null) {
                            boolean misaligned;
                            // Queue fields below are read and written under queueLock; a break
                            // inside this block leaves the switch at once, so those paths report
                            // nothing.
                            synchronized (queue.queueLock) {
                                if (!queue.running) {
                                    break;
                                }
                                // Before the channel count is known, packets up to 19200 bytes are
                                // dropped silently; larger ones fall through to the backlog error.
                                if (queue.channelCount == 0 && pcm.length <= 19200) {
                                    break;
                                }
                                // Leave backlog mode once the consumer has caught up.
                                if (queue.backlogMode
                                        && queue.audioCfgKnownTime == queue.playbackGeneration
                                        && queue.consumedSequence == queue.producedSequence
                                        && queue.audioBytes <= 19200 - pcm.length
                                        && queue.audioPackets.size() < 32) {
                                    queue.backlogMode = false;
                                }
                                // Normal mode caps queued audio at 19200 bytes; backlog mode
                                // allows up to 65536.
                                int capacity = queue.backlogMode ? 65536 : 19200;
                                int channels = queue.channelCount;
                                // Each frame is two bytes per channel. Example: with 2 channels a
                                // 19199-byte packet leaves remainder 3 and is misaligned, while
                                // 19200 divides evenly.
                                misaligned = channels > 0 && pcm.length % (channels * 2) != 0;
                                if (!misaligned && channels > 0 && pcm.length <= 19200) {
                                    // Only a jump back of more than 100000 resets the queue;
                                    // smaller regressions keep lastTimestamp at the highest value
                                    // seen, and a zero or negative timestamp never resets.
                                    if (timestamp > 0L && queue.lastTimestamp - timestamp > 100000L) {
                                        // Timestamp went backwards: drop the queue and resync.
                                        queue.audioPackets.clear();
                                        queue.audioBytes = 0;
                                        queue.discontinuity = true;
                                        queue.backlogMode = true;
                                        queue.playbackGeneration += 1L;
                                        queue.resyncAudio();
                                        queue.clockStarted = true;
                                        queue.lastTimestamp = timestamp;
                                        capacity = 65536;
                                    } else {
                                        queue.lastTimestamp = Math.max(queue.lastTimestamp, timestamp);
                                    }
                                    // Over capacity or at 32 packets, the queue enters backlog
                                    // mode and drops oldest packets until the new one fits in
                                    // 65536 bytes with fewer than 32 queued; since pcm is at most
                                    // 19200 bytes here, the loop stops before the queue empties,
                                    // provided audioBytes matches the queued data.
                                    if (pcm.length > capacity - queue.audioBytes || queue.audioPackets.size() >= 32) {
                                        queue.backlogMode = true;
                                        boolean dropped = false;
                                        while (pcm.length > 65536 - queue.audioBytes || queue.audioPackets.size() >= 32) {
                                            queue.audioBytes -= queue.audioPackets.removeFirst().data.length;
                                            dropped = true;
                                        }
                                        // Only the first drop of a discontinuity bumps the
                                        // generation and resyncs; further drops while
                                        // discontinuity is still set do not.
                                        if (dropped && !queue.discontinuity) {
                                            queue.discontinuity = true;
                                            queue.playbackGeneration += 1L;
                                            queue.resyncAudio();
                                        }
                                    }
                                    // The first accepted packet starts the audio clock.
                                    if (!queue.clockStarted) {
                                        queue.resyncAudio();
                                        queue.clockStarted = true;
                                    }
                                    queue.audioPackets.addLast(new MediaPacket(pcm, timestamp, false, -1));
                                    // producedSequence is compared with consumedSequence when
                                    // deciding to leave backlog mode.
                                    queue.producedSequence++;
                                    queue.audioBytes += pcm.length;
                                    break;
                                }
                            }
                            // Reached only for packets rejected inside the lock: a misaligned
                            // packet of normal size reports AUDIO_FAILED, and anything over 19200
                            // bytes reports AUDIO_BACKLOG.
                            if (misaligned && pcm.length <= 19200) {
                                queue.reportError("IOS_USB_AUDIO_FAILED");
                                break;
                            }
                            queue.reportError("IOS_USB_AUDIO_BACKLOG");
                        }
                        break;
                    }
                    case 5:
                        // The drain loop also checks stopRequested, so no further events are taken
                        // and the outer loop ends.
                        stopRequested = true;
                        break;
                    case 6:
                        throw new NativeException("IOS_USB_PROTOCOL_ERROR");
                    default:
                        throw new NativeException("IOS_USB_EVENT_INVALID");
                }
            }
        }
    }

    /**
     * Standard GET_CONFIGURATION request, device-to-host, one-byte reply, 500 ms timeout; the byte
     * is returned only if exactly one byte came back.
     */
    public final int queryConfigurationValue() throws NativeException {
        final int USB_GET_CONFIGURATION = 8;
        final int USB_READ_STANDARD_DEVICE = 0x80;
        byte[] response = new byte[1];
        int transferred = connection.controlTransfer(
                USB_READ_STANDARD_DEVICE,
                USB_GET_CONFIGURATION,
                0,
                0,
                response,
                response.length,
                500);
        int configurationValue = response[0] & 0xFF;
        if (transferred != 1) {
            throw new NativeException("IOS_USB_CONFIGURATION_QUERY");
        }
        return configurationValue;
    }

    /**
     * Returns at once when permission is already held; otherwise it asks once and checks every 100
     * ms for up to 120 s, failing on detach, stop, timeout or a denial recorded under this
     * device's name.
     */
    public final void awaitPermission(UsbDevice device) throws NativeException, InterruptedException {
        requireAttached(device);
        if (usbManager.hasPermission(device)) {
            return;
        }
        // Cleared before asking so that a denial left over from an earlier request is not read as
        // the answer to this one.
        deniedDeviceName = null;
        usbManager.requestPermission(device, permissionIntent);
        long deadline = SystemClock.elapsedRealtime() + 120000L;
        while (true) {
            requireAttached(device);
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new NativeException("IOS_USB_PERMISSION_TIMEOUT");
            }
            if (usbManager.hasPermission(device)) {
                // A stop that arrived during the wait still wins over a granted permission.
                checkInterrupted();
                return;
            }
            if (device.getDeviceName().equals(deniedDeviceName)) {
                throw new NativeException("IOS_USB_PERMISSION_DENIED");
            }
            LockSupport.parkNanos(100_000_000L);
        }
    }

    public final UsbDevice findReenumeratedDevice()
            throws NativeException, InterruptedException {
        // Scans the device list every 100 ms for up to 15 s for exactly one iOS device with a
        // Valeria-named interface and a QuickTime interface.
        long deadline = SystemClock.elapsedRealtime() + 15000L;
        while (SystemClock.elapsedRealtime() < deadline) {
            checkInterrupted();
            UsbDevice match = null;
            nextDevice:
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (!isIosDevice(device) || !hasValeriaInterface(device)) {
                    continue;
                }
                for (int configurationIndex = 0;
                        configurationIndex < device.getConfigurationCount();
                        configurationIndex++) {
                    UsbConfiguration configuration = device.getConfiguration(configurationIndex);
                    for (int interfaceIndex = 0;
                            interfaceIndex < configuration.getInterfaceCount();
                            interfaceIndex++) {
                        if (!isQuickTimeInterface(configuration.getInterface(interfaceIndex))) {
                            continue;
                        }
                        // A second qualifying device in the same scan throws rather than picking
                        // one of them.
                        if (match != null) {
                            throw new NativeException("IOS_USB_AMBIGUOUS_TARGET");
                        }
                        match = device;
                        // Moving on to the next device means a device with several QuickTime
                        // interfaces still counts once.
                        continue nextDevice;
                    }
                }
            }
            if (match != null) {
                return match;
            }
            LockSupport.parkNanos(100_000_000L);
        }
        throw new NativeException("IOS_USB_REENUMERATION_TIMEOUT");
    }

    @Override
    public final void close() {
        // A repeat call skips the signaling and waits against the first call's closeDeadline,
        // which is two seconds after that call.
        requestClose:
        {
            synchronized (this) {
                if (closeCalled.get()) {
                    break requestClose;
                }
                closeDeadline = SystemClock.elapsedRealtime() + 2000L;
                stopRequested = true;
                closeCalled.set(true);
            }
            if (!stopping) {
                worker.interrupt();
            }
            LockSupport.unpark(worker);
        }
        // The worker must be finished by the deadline; otherwise close() throws without touching
        // any USB state.
        if (!LegacyPlayerUtils.joinUntil(worker, closeDeadline)) {
            throw new IllegalStateException("USB transport owner has not retired");
        }
        // A worker that never started counts as retired without running retire().
        if (worker.getState() == Thread.State.NEW) {
            retired = true;
        }

        if (!retired && canRetireNow()) {
            try {
                retire();
            } catch (RuntimeException | LinkageError error) {
                recordFailure(error);
            }
        }
        // Any failure recorded by stop() or by the retire above makes close() throw with that
        // failure as the cause.
        if (failure != null) {
            throw new IllegalStateException("USB requests have not retired", failure);
        }
        if (retired) {
            releaseCalled.compareAndSet(false, true);
        }
    }

    /**
     * True only after stop() has handed over the connection and retirement halted in QT release or
     * control release; QT release also needs isStopping(), control release a clean session
     * release, isStopping() or an aborted session.
     */
    public final boolean canRetire() {
        if (!rawOpened) {
            return false;
        }
        if (phase == PHASE_QT_RELEASE) {
            return isStopping();
        }
        UsbControlSession session = controlSession;
        if (phase == PHASE_CONTROL_RELEASE && session != null) {
            boolean stopping = isStopping();
            return session.releaseError == null || stopping || session.aborted;
        }
        return false;
    }

    public final void checkInterrupted() throws InterruptedException {
        // stopRequested is treated like an interrupt, so every wait ends on either.
        if (stopRequested || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    public final void claimQuickTimeInterface(
            UsbDevice device,
            UsbConfiguration configuration,
            UsbInterface networkInterface) throws NativeException, InterruptedException {
        // Attachment is rechecked between USB operations so a detach in between ends with
        // DETACHED; the claim passes force as true.
        requireAttached(device);
        if (!usbManager.hasPermission(device)) {
            throw new NativeException("IOS_USB_PERMISSION_LOST");
        }
        boolean claimed = connection.claimInterface(networkInterface, true);
        if (!claimed) {
            throw new NativeException("IOS_USB_CLAIM_FAILED");
        }
        // Recorded right after the claim so retirement releases it even when a later step here
        // throws.
        claimedInterface = networkInterface;
        requireAttached(device);
        boolean sameInterfaceRequiresAlternate = false;
        for (int interfaceIndex = 0;
                interfaceIndex < configuration.getInterfaceCount();
                interfaceIndex++) {
            UsbInterface candidate = configuration.getInterface(interfaceIndex);
            if (candidate.getId() == networkInterface.getId()
                    && candidate.getAlternateSetting() != networkInterface.getAlternateSetting()) {
                sameInterfaceRequiresAlternate = true;
            }
        }
        // setInterface runs only when the configuration lists another alternate setting under the
        // same interface ID.
        if (sameInterfaceRequiresAlternate) {
            boolean selected = connection.setInterface(networkInterface);
            if (!selected) {
                throw new NativeException("IOS_USB_ALTERNATE_SETTING");
            }
        }
        requireAttached(device);

        // Only bulk endpoints count; when several share a direction, the last one listed wins.
        for (int endpointIndex = 0;
                endpointIndex < networkInterface.getEndpointCount();
                endpointIndex++) {
            UsbEndpoint endpoint = networkInterface.getEndpoint(endpointIndex);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            throw new NativeException("IOS_USB_ENDPOINTS_MISSING");
        }

        // The halt is cleared on IN first, then on OUT; a negative result becomes the
        // NativeException's code.
        for (UsbEndpoint endpoint : new UsbEndpoint[] {inEndpoint, outEndpoint}) {
            int request = IosUsbBulkIo.clearHalt(connection, inEndpoint, outEndpoint, endpoint);
            if (request < 0) {
                throw new NativeException(request, "IOS_USB_CLEAR_HALT_FAILED", null);
            }
        }
    }

    public final void selectConfiguration(
            UsbDevice device,
            UsbConfiguration configuration) throws NativeException, InterruptedException {
        // setConfiguration runs only when the current value differs, and the value is read back
        // either way. Example: device reports 1 and the target ID is 4, so it is set and the
        // reread must give 4 or MISMATCH is thrown.
        if (queryConfigurationValue() != configuration.getId()) {
            boolean selected = connection.setConfiguration(configuration);
            if (!selected) {
                throw new NativeException("IOS_USB_CONFIGURATION");
            }
        }
        requireAttached(device);
        if (queryConfigurationValue() != configuration.getId()) {
            throw new NativeException("IOS_USB_CONFIGURATION_MISMATCH");
        }
    }

    public final boolean checkDetached() {
        // Once detached is true, or after the control reset was sent, the stored value is returned
        // without probing.
        if (detached || controlResetSent) {
            return detached;
        }
        // A missing enumeration entry also counts as detached.
        detached = attachedDevice != null && (isStopping()
                || findMatchingDevice(attachedDevice) == null);
        if (!detached && attachedDevice != null) {
            UsbDeviceConnection currentConnection = connection;
            if (currentConnection != null && IosUsbBulkIo.isDeviceGone(currentConnection)) {
                detached = true;
            }
        }
        return detached;
    }

    public final UsbDevice requireAttached(UsbDevice expected)
            throws NativeException, InterruptedException {
        checkInterrupted();
        // Returns the device's current list entry, which can be a different object from the one
        // passed in.
        UsbDevice current = findMatchingDevice(expected);
        if (current == null) {
            throw new NativeException("IOS_USB_DETACHED");
        }
        return current;
    }

    public final boolean isStopping() {
        UsbControlSession currentSession = controlSession;
        return detached || ioFailed || currentSession != null && currentSession.aborted;
    }

    // Sends queued native outbound frames; with Long.MAX_VALUE it never waits for the endpoint.
    public final void pumpOutbound(long localDeadline) throws NativeException {
        final int maxFrames = 32;
        // At most 32 frames per call.
        for (int frameIndex = 0; frameIndex < maxFrames; frameIndex++) {
            // With a real deadline each wait is capped at 200 ms and the loop ends once the
            // deadline passes; the MAX_VALUE form always uses 200 ms.
            long remaining = localDeadline == Long.MAX_VALUE
                    ? 200L
                    : localDeadline - SystemClock.elapsedRealtime();
            if (remaining <= 0L) {
                return;
            }
            int timeout = (int) Math.min(200L, remaining);
            // A frame still pending from an earlier call is resent as is instead of asking the
            // native side for a new one.
            if (pendingOutLength == 0) {
                int preparedLength = IosUsbBridge.nativeNextOutbound(nativeHandle, outboundBuffer);
                if (preparedLength == 0) {
                    return;
                }
                if (preparedLength < 0) {
                    // A negative result is the buffer size the next frame needs.
                    int requiredLength = -preparedLength;
                    // MIN_VALUE has no positive negation, so it is rejected with sizes above
                    // 65536. Example: -20000 grows the buffer to 20000 bytes and the frame is
                    // requested again.
                    if (preparedLength == Integer.MIN_VALUE
                            || requiredLength > 65536) {
                        throw new NativeException("IOS_USB_OUTBOUND_LIMIT");
                    }
                    outboundBuffer = new byte[requiredLength];
                    preparedLength = IosUsbBridge.nativeNextOutbound(nativeHandle, outboundBuffer);
                }
                if (preparedLength <= 0) {
                    throw new NativeException("IOS_USB_OUTBOUND_INVALID");
                }
                pendingOutLength = preparedLength;
            }
            // With a real deadline, a detached, failed or aborted transport stops writing and
            // keeps the pending frame.
            if (localDeadline != Long.MAX_VALUE && isStopping()) {
                return;
            }
            int sent;
            try {
                sent = bulkIo.transfer(
                        outboundBuffer,
                        pendingOutLength,
                        0,
                        false);
            } catch (RuntimeException error) {
                int code = parseResultCode(error);
                // Code -1000006 is logged as READ_FAILED and any other code as WRITE_FAILED; both
                // keep the code.
                String log = code == -1000006
                        ? "IOS_USB_READ_FAILED"
                        : "IOS_USB_WRITE_FAILED";
                throw new NativeException(code, log, error);
            }
            // Nothing accepted: the non-waiting form returns and keeps the frame; the deadline
            // form waits through flush for up to timeout ms and tries again.
            if (sent == 0) {
                if (localDeadline == Long.MAX_VALUE) {
                    return;
                }
                bulkIo.flush(timeout);
                continue;
            }
            // A partial write is not resumed; it ends the session.
            if (sent != pendingOutLength) {
                throw new NativeException("IOS_USB_SHORT_WRITE");
            }
            pendingOutLength = 0;
        }
    }

    public final UsbDevice findMatchingDevice(UsbDevice expected) {
        // Looks the device up by name, then requires the same device ID, vendor and product, so a
        // different device that later takes the same name gives null.
        UsbDevice current = usbManager.getDeviceList().get(expected.getDeviceName());
        if (current == null) {
            return null;
        }
        return current.getDeviceId() == expected.getDeviceId()
                && current.getVendorId() == expected.getVendorId()
                && current.getProductId() == expected.getProductId()
                ? current
                : null;
    }

    // QT release -> control session -> control reset -> connection close.
    public final void retire() {
        // A concurrent call throws instead of waiting; the flag is cleared in finally so a later
        // attempt can run after a failure.
        if (!retireBusy.compareAndSet(false, true)) {
            throw new IllegalStateException("USB retirement owner busy");
        }
        try {
            // stop() sets rawOpened just before calling here.
            if (!rawOpened) {
                throw new IllegalStateException("USB raw owner still pending");
            }
            // Refreshes detached first; a detached device skips the interface release and the
            // control reset.
            checkDetached();

            releaseQuickTimeInterface();
            // Each phase is set before its step so recordFailure names the step that threw.
            phase = PHASE_CONTROL_RELEASE;

            UsbControlSession currentSession = controlSession;
            if (currentSession != null) {
                // The session gets the stop deadline; an aborted session marks the device
                // detached, so the reset below is skipped.
                currentSession.retire(stopDeadline, new SourceHolder(this));
                detached |= controlSession.aborted;
                controlSession = null;
            }
            phase = PHASE_CONTROL_RESET;

            // controlReleased is set before sending so the reset is tried at most once even if it
            // throws; controlResetSent then freezes checkDetached.
            if (connection != null && !controlReleased) {
                controlReleased = true;
                boolean detachedNow = checkDetached();
                long remaining = stopDeadline - SystemClock.elapsedRealtime();
                if (!detachedNow && resetAllowed && remaining > 0L) {
                    controlResetSent = true;
                    // Vendor-type, host-to-device request 0x40 with request code 82 and no data,
                    // timed out within the smaller of 500 ms and the stop time left.
                    connection.controlTransfer(
                            64,
                            82,
                            0,
                            0,
                            new byte[0],
                            0,
                            (int) Math.min(500L, remaining));
                }
            }
            phase = PHASE_CONNECTION_CLOSE;

            UsbDeviceConnection currentConnection = connection;
            if (currentConnection != null) {
                // A second close attempt throws instead of closing the connection twice.
                if (connectionClosed) {
                    throw new IllegalStateException("USB connection close already attempted");
                }
                connectionClosed = true;
                currentConnection.close();
                connection = null;
            }
            // A retire that reaches here clears any failure recorded before it.
            failure = null;
            retired = true;
            phase = PHASE_COMPLETE;
        } finally {
            retireBusy.set(false);
        }
    }

    public final void openControlSession(UsbConfiguration configuration)
            throws NativeException, InterruptedException {
        // The session is stored before open runs, so stop() and retire() can reach a half-opened
        // session; InterruptedException passes through, and any other Exception or LinkageError is
        // logged and becomes CONTROL_OPEN_FAILED with code 0.
        UsbControlSession session = controlSession = new UsbControlSession(connection);
        try {
            session.open(context, configuration);
        } catch (Exception | LinkageError error) {
            if (error instanceof InterruptedException) {
                throw (InterruptedException) error;
            }
            MirrorLog.logFailure("IOS_USB_CONTROL_OPEN_FAILED " + describe(error));
            throw new NativeException(0, "IOS_USB_CONTROL_OPEN_FAILED", error);
        }
    }

    public final UsbDeviceConnection openConnection(UsbDevice device)
            throws NativeException, InterruptedException {
        // Opens only with permission, then checks vendor, product and serial against target; any
        // failure after opening closes the connection before the error is rethrown.
        requireAttached(device);
        UsbManager manager = usbManager;
        if (!manager.hasPermission(device)) {
            throw new NativeException("IOS_USB_PERMISSION_LOST");
        }
        UsbDeviceConnection opened = manager.openDevice(device);
        if (opened == null) {
            throw new NativeException("IOS_USB_OPEN_FAILED");
        }
        try {
            requireAttached(device);
            if (device != null) {
                UsbDevice targetDevice = (UsbDevice) target.first;
                if (device.getVendorId() == targetDevice.getVendorId()
                        && device.getProductId() == targetDevice.getProductId()
                        && ((String) target.second).equals(opened.getSerial())) {
                    return opened;
                }
            }
            throw new NativeException("IOS_USB_TARGET_CHANGED");
        } catch (Throwable error) {
            opened.close();
            throw error;
        }
    }

    /**
     * Stricter form of canRetire used by close(): the worker must be dead, an already retired
     * transport is ready, and in control release the session must not be retired and its owner
     * thread must be absent or finished.
     */
    public final boolean canRetireNow() {
        if (worker.isAlive()) {
            return false;
        }
        if (retired) {
            return true;
        }
        if (!rawOpened) {
            return false;
        }
        if (phase == PHASE_QT_RELEASE) {
            return isStopping();
        }
        UsbControlSession currentSession = controlSession;
        if (phase == PHASE_CONTROL_RELEASE && currentSession != null) {
            boolean stopping = isStopping();
            if (!currentSession.retired
                    && (currentSession.releaseError == null || stopping || currentSession.aborted)) {
                Thread ownerThread = currentSession.ownerThread;
                if (ownerThread == null || !ownerThread.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void releaseQuickTimeInterface() {
        // Skipped when there is no connection, nothing is claimed or the device is detached;
        // qtReleased is set before the call, so a retry after a failure throws instead of
        // releasing again.
        phase = PHASE_QT_RELEASE;
        if (connection == null || claimedInterface == null || detached) {
            return;
        }
        if (qtReleased) {
            throw new IllegalStateException("USB QT release already attempted");
        }
        qtReleased = true;
        try {
            if (!connection.releaseInterface(claimedInterface)) {
                throw new IllegalStateException("USB QT release failed");
            }
        } catch (RuntimeException error) {
            // A failed release is tolerated only when the device turns out detached; only then, or
            // on success, is claimedInterface cleared.
            if (!checkDetached()) {
                throw error;
            }
        }
        claimedInterface = null;
    }

    public final void reportFailure(NativeException error) {
        // Only the first failure is forwarded, and none once a stop was requested.
        if (stopRequested || !failureReported.compareAndSet(false, true)) {
            return;
        }
        String log = error.getMessage();
        Throwable cause = error.getCause();
        // The cause is taken one level deeper when it has its own cause; the message and the short
        // cause text are logged before the session is failed.
        if (cause != null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        MirrorLog.logFailure(cause == null
                ? log
                : ReceiverConstants.builderOf(log, " ").append(describe(cause)).toString());
        String detail = error.detail;
        listener.session.fail(log, detail);
    }

    /**
     * Stops the transport within about 900 ms: signals the control session, sends native stop
     * frames, retires bulk I/O and runs retire(); then, whatever happened, destroys the native
     * handle, unregisters the receiver and cancels the permission intent. Failures are recorded,
     * not thrown.
     */
    public final void stop() {
        stopping = true;
        // Clears a pending interrupt so it does not cut the stop writes short; the flag is
        // restored at the end.
        boolean interrupted = Thread.interrupted();
        stopDeadline = SystemClock.elapsedRealtime() + 900L;
        try {
            UsbControlSession currentSession = controlSession;
            if (currentSession != null) {
                // The session gets the same deadline and a stop flag, and its owner thread is
                // interrupted to leave any wait.
                currentSession.deadline = stopDeadline;
                currentSession.stopRequested = true;
                Thread ownerThread = currentSession.ownerThread;
                if (ownerThread != null) {
                    ownerThread.interrupt();
                }
            }
            checkDetached();
            phase = PHASE_STOP_WRITE;
            if (connection != null && bulkIo != null) {
                try {
                    // Ask the native side for its stop frames and flush them before the deadline.
                    if (!isStopping()
                            && nativeHandle != 0L
                            && outEndpoint != null) {
                        // Drops any partly sent frame so that only the stop frames go out.
                        pendingOutLength = 0;
                        IosUsbBridge.nativeRequestStop(nativeHandle);
                        pumpOutbound(stopDeadline);
                        long remaining = stopDeadline - SystemClock.elapsedRealtime();
                        if (remaining > 0L && !isStopping()) {
                            bulkIo.flush((int) Math.min(200L, remaining));
                        }
                    }
                } catch (RuntimeException | NativeException error) {
                    int code = error instanceof NativeException
                            ? ((NativeException) error).rawResult : parseResultCode(error);
                    // Code -19 counts as a detach only when a device was attached.
                    if (attachedDevice != null && code == -19) {
                        detached = true;
                    }
                    try {
                        MirrorLog.logFailure("IOS_USB_STOP_WRITE_FAILED " + describe(error));
                    } catch (Throwable ignored) {
                        // Logging must not interrupt the stop path.
                    }
                }
                phase = PHASE_BULK_RETIRE;
                // Gets the time left until stopDeadline, never negative.
                bulkIo.retire((int) Math.max(
                        0L,
                        stopDeadline - SystemClock.elapsedRealtime()));
                bulkIo = null;
            }
            // Marks the connection as handed over; retire() refuses to run until this is set, even
            // when there was no bulk I/O.
            rawOpened = true;
            retire();
        } catch (RuntimeException | LinkageError error) {
            recordFailure(error);
        } finally {
            // Each cleanup step has its own try so one failure does not skip the rest; a failure
            // marks the transport not retired and sets its phase for recordFailure.
            try {
                if (nativeHandle != 0L) {
                    IosUsbBridge.nativeDestroy(nativeHandle);
                    nativeHandle = 0L;
                }
            } catch (RuntimeException | LinkageError error) {
                retired = false;
                phase = PHASE_NATIVE_DESTROY;
                recordFailure(error);
            }
            try {
                if (receiverRegistered) {
                    context.unregisterReceiver(detachReceiver);
                    receiverRegistered = false;
                }
            } catch (RuntimeException error) {
                retired = false;
                phase = PHASE_RECEIVER_UNREGISTER;
                recordFailure(error);
            }
            try {
                permissionIntent.cancel();
            } catch (RuntimeException error) {
                retired = false;
                phase = PHASE_INTENT_CANCEL;
                recordFailure(error);
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Keeps the latest failure; only the first failing phase is logged.
    public final void recordFailure(Throwable error) {
        failure = error;
        if (failedPhase == 0) {
            failedPhase = phase;
            MirrorLog.logFailure("IOS_USB_RETIRE_PHASE_" + phase);
        }
    }

    /**
     * Searches only configurations whose ID equals the device's configuration count, and takes the
     * first QuickTime interface found there. Example: with 4 configurations only the one with ID 4
     * is examined, so a QuickTime interface elsewhere is ignored and NO_QUICKTIME_INTERFACE is
     * thrown. Attachment is checked again before the configuration and interface are returned
     * together.
     */
    public final EncryptedPayload findQuickTimeInterface(UsbDevice device)
            throws NativeException, InterruptedException {
        UsbInterface quickTimeInterface = null;
        UsbConfiguration configuration = null;
        for (int configurationIndex = 0;
                configurationIndex < device.getConfigurationCount() && quickTimeInterface == null;
                configurationIndex++) {
            UsbConfiguration candidate = device.getConfiguration(configurationIndex);
            if (candidate.getId() == device.getConfigurationCount()) {
                for (int interfaceIndex = 0; interfaceIndex < candidate.getInterfaceCount(); interfaceIndex++) {
                    UsbInterface networkInterface = candidate.getInterface(interfaceIndex);
                    if (isQuickTimeInterface(networkInterface)) {
                        configuration = candidate;
                        quickTimeInterface = networkInterface;
                        break;
                    }
                }
            }
        }
        if (quickTimeInterface == null) {
            throw new NativeException("IOS_USB_NO_QUICKTIME_INTERFACE");
        }
        requireAttached(device);
        return new EncryptedPayload(configuration, quickTimeInterface, 26);
    }
}
