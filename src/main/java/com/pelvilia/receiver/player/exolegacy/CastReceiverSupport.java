/*
 * Groups support code for a cast receiver: discovery-network selection and SSDP multicast sends,
 * Matroska and ID3 parsing steps, reflective RTSP source setup, bundled legal documents and links,
 * an upload event queue, update-manifest caching, and WebView boundary proxies. Each instance
 * wraps one `delegate` whose runtime type is fixed by the constructor used, and every instance
 * method casts `delegate` to the type it needs, so a method only works on an instance built for
 * it. Some constructors nest a second instance, for example for the SendOptions path used by
 * `sendSsdpSearch` and the Context path used by `resolveActiveNetwork`. `drainBatch` and
 * `checkQueue` share one queue under the instance lock, and `start`/`stop` share the monitor
 * fields.
 */
package com.pelvilia.receiver.player.exolegacy;

import playback.events.PlayerBundleFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import app.log.LogText;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackPolicy;
import com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener;
import com.google.android.exoplayer2.source.rtsp.RtspFeedbackListener;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspTransportStrategy;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;
import com.jalrobex.labi.cast.receiver.ProjectionDiscoveryService;

import app.capability.BufferPolicy;
import app.capability.PlaybackPosition;
import app.capability.StaleCheck;
import app.system.AndroidCompat;
import app.castplayer.NetworkMonitor;
import app.castplayer.ByteHolder;
import app.ebml.VarintReader;
import extractor.ConnectionTarget;
import media.video.VideoColorInfo;
import app.cast.dispatch.CanvasState;
import analytics.AnalyticsListener2;
import app.legal.AppConfig;
import app.legal.LegalCache;
import app.legal.LegalContentLoader;
import app.legal.ProductSource;
import app.meta.AppInfo;
import app.cache.net.RtspEventHandler;
import player.legacy.LegacyPlayerUtils;
import options.SendOptions;
import receiver.support.ReceiverSupport;
import app.update.AppUpdater;
import app.update.CastSettingsController;
import app.update.ConfigProvider;
import app.update.ContextHolder;
import app.update.DismissClickListener;
import app.update.LegalAcceptanceStore;
import app.update.OverlayCard;
import app.update.LegalUrls;
import app.update.UpdateRequest;
import upload.QueuePolicy;
import pritetia.upload.EventEnvelope;
import app.access.CommandRouter;

import dev.pritetia.EncryptedEventBatch;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import cast.extension.CastHelpers;
import cast.extension.CompositeKey;
import cast.extension.DeviceRequestStats;
import cast.extension.FetchResult;
import cast.extension.LocalInterface;
import cast.extension.ProfileConfig;
import cast.extension.SourceEntry;
import cast.extension.SubscriptionStats;
import cast.extension.UpnpEventPublisher;

import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Thin wrapper type: the constructor decides what `delegate` holds, and a method called on an
 * instance holding a different type fails with a ClassCastException at its first cast.
 */
public final class CastReceiverSupport implements PlaybackPosition, ConfigProvider, androidx.webkit.internal.WebViewProviderFactory {
    /**
     * Holds, depending on the constructor, an ArrayDeque of events, a 10-byte ByteHolder, a
     * ProductSource, a ContextHolder, a LegalContentLoader, a nested instance, a MulticastSocket
     * or an encrypted batch; methods cast it without checking.
     */
    public Object delegate;

    /**
     * Set by `start` and reset to 0 by `stop`; `monitorStartedAtMs` is set by `start` but left
     * unchanged by `stop`.
     */
    public long monitoredSlotId;
    public long monitorStartedAtMs;
    /**
     * Holds the TransferListener proxy built in `start`, or null after `stop` or before any
     * `start`.
     */
    public Object transferListener;

    /**
     * Generic wrapping constructor; `openMulticastSocket` uses it to return a socket holder, and
     * the SendOptions constructor uses it to nest the options one level down.
     */
    public CastReceiverSupport(Object delegate) {
        this.delegate = delegate;
    }

    /** ReceiverConstants.concatThree under the name the controller labels use. */
    public static String concat(String first, String second, String third) {
        return ReceiverConstants.concatThree(first, second, third);
    }

    /** ReceiverConstants.concatTwo under the name the extension service's messages use. */
    public static String join(String first, String second) {
        return ReceiverConstants.concatTwo(first, second);
    }

    /**
     * Maps null to "" so callers such as `filterAddresses` can treat a null filter exactly like an
     * empty one.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Converts the remaining deadline into both the connect and read timeout of the connection;
     * zero or negative remaining time throws before any timeout is set, so an expired deadline
     * never opens a connection.
     */
    public static void applyTimeouts(HttpsURLConnection connection, RtspEventHandler deadline) throws IOException {
        long remainingMs = deadline.remainingDelayMs();
        if (remainingMs <= 0L) {
            throw new IOException("legal request cancelled or expired");
        }
        // The setters take an int, so a long remainder is clamped: for example 5,000,000,000 ms
        // becomes 2,147,483,647 ms instead of wrapping to a negative value.
        int timeoutMs = (int) Math.min(Integer.MAX_VALUE, remainingMs);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
    }

    /**
     * Answers the three java.lang.Object methods for a dynamic proxy by identity: `toString` gives
     * the proxy's class name, `hashCode` its identity hash and `equals` true only for the very
     * same proxy object; any other method name yields null.
     */
    public static Object handleObjectMethod(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("toString".equals(name)) {
            return proxy.getClass().getName();
        }
        if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(name)) {
            // A null or wrong-length argument array counts as unequal rather than throwing.
            return args != null && args.length == 1 && proxy == args[0];
        }
        return null;
    }

    // Loopback, tunnel, cellular, hotspot and container interfaces are never used for discovery.
    public static boolean isVirtualInterface(String name) {
        // A null name counts as virtual, so interfaces without a name are skipped by every caller.
        if (name == null) {
            return true;
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        // Matching is by lowercase prefix, so any name starting with one of these letters is
        // excluded, including longer names such as "apcli0" under "ap" or "wg0" under "wg".
        return normalized.startsWith("lo")
                || normalized.startsWith("dummy")
                || normalized.startsWith("tun")
                || normalized.startsWith("tap")
                || normalized.startsWith("ppp")
                || normalized.startsWith("rmnet")
                || normalized.startsWith("ccmni")
                || normalized.startsWith("pdp")
                || normalized.startsWith("p2p")
                || normalized.startsWith("swlan")
                || normalized.startsWith("softap")
                || normalized.startsWith("hotspot")
                || normalized.startsWith("ap")
                || normalized.startsWith("veth")
                || normalized.startsWith("virbr")
                || normalized.startsWith("docker")
                || normalized.startsWith("wg")
                || normalized.startsWith("ipsec")
                || normalized.startsWith("vti");
    }

    /**
     * Exact, case-sensitive match on the lowercase strings only; "WiFi" or "wlan" do not qualify.
     */
    public static boolean isWifiOrEthernet(String type) {
        return "wifi".equals(type) || "ethernet".equals(type);
    }

    public static boolean isPrivateIpv4(java.net.InetAddress address) {
        if (!(address instanceof Inet4Address)) {
            return false;
        }
        byte[] bytes = address.getAddress();
        // Bytes are masked with 0xff because Java bytes are signed: 192 would otherwise read as
        // -64 and fail the comparison.
        int first = bytes[0] & 0xff;
        int second = bytes[1] & 0xff;
        return first == 10
                || first == 172 && second >= 16 && second <= 31
                || first == 192 && second == 168;
    }

    /**
     * Collects one LocalInterface per usable IPv4 address, so an interface with two IPv4 addresses
     * appears twice; the method never throws, and a failure enumerating everything returns
     * whatever was collected, usually an empty list.
     */
    public static ArrayList listNetworkAddresses() {
        ArrayList interfaces = new ArrayList();
        try {
            Enumeration<NetworkInterface> interfaceEnum = NetworkInterface.getNetworkInterfaces();
            if (interfaceEnum == null) {
                return interfaces;
            }
            for (NetworkInterface iface : Collections.list(interfaceEnum)) {
                try {
                    // Down, loopback and point-to-point interfaces are dropped before their
                    // addresses are read, in addition to the name-based virtual check.
                    if (!iface.isUp() || iface.isLoopback() || iface.isPointToPoint() || isVirtualInterface(iface.getName())) {
                        continue;
                    }
                    Enumeration<InetAddress> addrEnum = iface.getInetAddresses();
                    for (java.net.InetAddress addr : Collections.list(addrEnum)) {
                        // Loopback and link-local addresses are skipped even on a real interface,
                        // so a 169.254.x.x self-assigned address never becomes a candidate.
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                            interfaces.add(new LocalInterface(iface, (Inet4Address) addr));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return interfaces;
    }

    /**
     * Keeps the entries whose address and interface name both match; an empty or null filter
     * matches everything, and input order is kept.
     */
    public static ArrayList filterAddresses(String address, String iface, List addresses) {
        ArrayList filtered = new ArrayList();
        for (LocalInterface required : (List<LocalInterface>) addresses) {
            boolean addressMatches = trimOrEmpty(address).length() == 0
                    || trimOrEmpty(address).equals(required.address.getHostAddress());
            boolean interfaceMatches = trimOrEmpty(iface).length() == 0
                    || trimOrEmpty(iface).equals(required.getInterfaceName());
            if (addressMatches && interfaceMatches) {
                filtered.add(required);
            }
        }
        return filtered;
    }

    /**
     * Prefers the message of the direct cause, one level deep only, and falls back to the simple
     * class name when there is no message, such as "SocketTimeoutException"; the argument must not
     * be null.
     */
    public static String describeError(Throwable throwable) {
        Throwable cause = throwable.getCause();
        if (cause != null) {
            throwable = cause;
        }
        String message = throwable.getMessage();
        return message == null ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * Reads a packaged asset through the ContextHolder delegate into memory, refusing files that
     * are empty or larger than `maxBytes`; both streams are closed by the try-with-resources even
     * when it throws.
     */
    public byte[] readBundledAsset(int maxBytes, String name) throws IOException {
        try (InputStream input = ((ContextHolder) delegate).context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so the buffered size never exceeds the limit:
                // with `maxBytes` 32768, 32000 bytes buffered and a 4096-byte read, 4096 > 768
                // throws.
                if (read > maxBytes - output.size()) {
                    throw new IOException("bundled legal file exceeds byte limit");
                }
                output.write(buffer, 0, read);
            }
            if (output.size() == 0) {
                throw new IOException("empty bundled legal file");
            }
            return output.toByteArray();
        }
    }

    // Picks the single private IPv4 interface that matches the network the system reports as active.
    public CompositeKey resolveActiveNetwork() {
        CompositeKey outcome;
        // The delegate here is a nested instance whose own delegate is the LegalContentLoader; the
        // (Context, 25) constructor builds exactly that chain.
        CastReceiverSupport context = (CastReceiverSupport) delegate;
        if (context == null) {
            outcome = CompositeKey.EMPTY;
        } else {
            List addresses;
            List interfaces = listNetworkAddresses();
            // With no usable IPv4 addresses the candidate list is empty, and the later filters can
            // never choose one.
            if (interfaces.isEmpty()) {
                addresses = Collections.emptyList();
            } else {
                // Keyed by "name@address", so a repeated interface/address pair keeps the position
                // of its first occurrence, and only private, non-virtual addresses remain
                // candidates.
                LinkedHashMap ordered = new LinkedHashMap();
                for (LocalInterface iface : (List<LocalInterface>) interfaces) {
                    if (iface == null || isVirtualInterface(iface.getInterfaceName()) || !isPrivateIpv4(iface.address)) {
                        continue;
                    }
                    String key = trimOrEmpty(iface.getInterfaceName()) + "@" + trimOrEmpty(iface.address.getHostAddress());
                    ordered.put(key, iface);
                }
                addresses = new ArrayList(ordered.values());
            }
            // A missing bridge, a null result or a RuntimeException from `currentNetwork` all fall
            // back to EMPTY, which simply leads to no choice rather than an error.
            ProfileConfig config = ProfileConfig.EMPTY;
            LegalContentLoader bridge = (LegalContentLoader) context.delegate;
            if (bridge != null) {
                try {
                    config = bridge.currentNetwork();
                    if (config == null) {
                        config = ProfileConfig.EMPTY;
                    }
                } catch (RuntimeException ignored) {
                    config = ProfileConfig.EMPTY;
                }
            }
            LocalInterface chosen = null;
            // A choice is attempted only for an enabled, verified network whose `host` value is
            // "wifi" or "ethernet"; otherwise the result carries the candidates with empty fields.
            if (config != null && config.enabled && config.verified && isWifiOrEthernet(config.host)) {
                String host = config.host;
                String iface = config.path;
                // When `secure` is set, the single entry in `proxies` supplies the address, and
                // both address and interface must match exactly one candidate; zero or several
                // entries or matches leave no choice.
                if (config.secure && config.proxies.size() == 1) {
                    String address = ((SourceEntry) config.proxies.get(0)).name;
                    List matches = filterAddresses(address, iface, addresses);
                    if (matches.size() == 1) {
                        chosen = (LocalInterface) matches.get(0);
                    }
                } else if (!config.secure) {
                    List matches = filterAddresses("", iface, addresses);
                    if (matches.size() == 1) {
                        chosen = (LocalInterface) matches.get(0);
                    } else {
                        ArrayList typeMatches = new ArrayList();
                        for (LocalInterface current : (List<LocalInterface>) addresses) {
                            String name = trimOrEmpty(current.getInterfaceName()).toLowerCase(Locale.ROOT);
                            boolean matchesType;
                            // Example: type "wifi" with candidates wlan0 and eth0 keeps only
                            // wlan0, which is then chosen; two wlan candidates give two matches
                            // and no choice.
                            if ("wifi".equals(host)) {
                                matchesType = name.startsWith("wlan") || name.startsWith("wifi");
                            } else {
                                matchesType = "ethernet".equals(host)
                                        && (name.startsWith("eth")
                                        || name.startsWith("en")
                                        || name.startsWith("lan")
                                        || name.startsWith("br")
                                        || name.startsWith("bond"));
                            }
                            if (matchesType) {
                                typeMatches.add(current);
                            }
                        }
                        // Exactly one type match is required; ambiguity is never resolved by
                        // picking the first.
                        if (typeMatches.size() == 1) {
                            chosen = (LocalInterface) typeMatches.get(0);
                        }
                    }
                }
            }
            if (chosen != null) {
                String chosenAddress = trimOrEmpty(chosen.address.getHostAddress());
                // prefixLength stays -1 when no entry in config.proxies has the chosen address.
                int prefixLength = -1;
                for (SourceEntry entry : (List<SourceEntry>) config.proxies) {
                    if (entry.name.equals(chosenAddress)) {
                        prefixLength = entry.rank;
                        break;
                    }
                }
                outcome = new CompositeKey(
                        addresses,
                        chosen.address.getHostAddress(),
                        chosen.getInterfaceName(),
                        config.host,
                        prefixLength,
                        config.label);
            } else {
                // Even without a choice the candidate list is returned, with empty strings and -1
                // in place of the chosen values.
                outcome = new CompositeKey(addresses, "", "", "", -1, "");
            }
        }
        return outcome;
    }

    /**
     * The delegate must be the ArrayDeque created by the QueuePolicy constructor; `synchronized`
     * shares the instance lock with `drainBatch`. Iterating backwards is needed because `addFirst`
     * reverses order: items [a, b, c] in front of queue [d] are added as c, b, a, giving [a, b, c,
     * d].
     */
    public synchronized void checkQueue(ArrayList items) {
        // Puts a batch that could not be sent back at the head, in its original order, so the
        // next drainBatch takes the same events first.
        for (int i = items.size() - 1; i >= 0; --i) {
            ((ArrayDeque) this.delegate).addFirst(items.get(i));
        }
    }

    /**
     * Sends every message to the SSDP multicast group `retries` times over the chosen interface
     * and reports counts and elapsed time instead of throwing. The delegate is the nested instance
     * built by the SendOptions constructor. A null interface or an empty message list returns a
     * success result without opening a socket, and a `retries` of zero or less sends nothing.
     */
    public FetchResult sendSsdpSearch(LocalInterface address, ArrayList messages, String name, String uuid, int retries, int delayMs) {
        CastReceiverSupport socketHolder = null;
        int attempted = 0;
        int sent = 0;
        long started = System.currentTimeMillis();
        Exception failure = null;
        try {
            int round;
            if (address == null) {
                return FetchResult.success(name, uuid, "no-network-interface");
            }
            if (messages.isEmpty()) {
                return FetchResult.success(name, uuid, "no-messages");
            }
            InetAddress group = InetAddress.getByName("239.255.255.250");
            socketHolder = ((CastReceiverSupport) this.delegate).openMulticastSocket(address);
            MulticastSocket multicast = (MulticastSocket) socketHolder.delegate;
            for (round = 0; round < retries; ++round) {
                for (String message : (ArrayList<String>) messages) {
                    // `attempted` is counted before the send and `sent` after it, so a send that
                    // throws leaves `attempted - sent` at 1 in the failure result.
                    ++attempted;
                    byte[] bytes = message.getBytes("UTF-8");
                    multicast.send(new DatagramPacket(bytes, bytes.length, group, 1900));
                    ++sent;
                }
                // No pause follows the final round: with 3 retries and 200 ms delay there are two
                // pauses, 400 ms in total.
                if (round + 1 >= retries) continue;
                try {
                    Thread.sleep(Math.max(0L, delayMs));
                }
                catch (InterruptedException e) {
                    // The interrupt flag is restored and the rounds continue; later `sleep` calls
                    // then throw at once, so the remaining rounds run without pauses.
                    Thread.currentThread().interrupt();
                }
            }
            return new FetchResult(
                    name,
                    uuid,
                    attempted,
                    sent,
                    attempted - sent,
                    Math.max(0L, System.currentTimeMillis() - started),
                    false,
                    "",
                    null);
        }
        catch (Exception exception) {
            // Any exception, including a failure to open the socket, is returned inside the result
            // together with the counts reached so far.
            failure = exception;
            return new FetchResult(
                    name,
                    uuid,
                    attempted,
                    sent,
                    attempted - sent,
                    Math.max(0L, System.currentTimeMillis() - started),
                    false,
                    "",
                    failure);
        }
        finally {
            // Runs on every path once the socket is open; when opening itself fails,
            // `openMulticastSocket` has already closed the socket and `socketHolder` stays null.
            if (socketHolder != null) {
                ((MulticastSocket) socketHolder.delegate).close();
            }
        }
    }

    /**
     * Stores a fetched update manifest in the AppUpdater store's preferences; null or blank JSON
     * is ignored and leaves any cached manifest in place.
     */
    public void cacheUpdateManifest(long fetchedAtMillis, String manifestJson) {
        LegalAcceptanceStore store = ((AppUpdater) this.delegate).store;
        if (manifestJson != null && manifestJson.trim().length() != 0) {
            // The shared lock makes the timestamp read and the paired write one step, so two
            // concurrent fetches cannot interleave between compare and store.
            synchronized (LegalAcceptanceStore.prefsLock) {
                String fetchedAtKey = LegalAcceptanceStore.appScopedKey("update_manifest_fetched_at");
                // An older fetch never replaces a newer cached manifest.
                if (store.prefs.getLong(fetchedAtKey, 0L) <= fetchedAtMillis) {
                    // JSON and timestamp go into one editor so they are applied together; `apply`
                    // commits asynchronously.
                    store.prefs.delegate.edit()
                            .putString(LegalAcceptanceStore.appScopedKey("update_manifest_json"), manifestJson)
                            .putLong(fetchedAtKey, fetchedAtMillis)
                            .apply();
                }
            }
        }
    }

    /**
     * Same answer as `isReady`: both report `isUpToDate`.
     */
    @Override
    public boolean isStarted() {
        return this.isUpToDate();
    }

    /**
     * The delegate must be the PlaybackActivity; true once its own `destroyed` flag is set or the
     * system reports it finishing.
     */
    public boolean isActivityFinishing() {
        PlaybackActivity activity = (PlaybackActivity) this.delegate;
        return activity.destroyed || activity.isFinishing();
    }

    @Override
    public String[] getWebViewFeatures() {
        // Passes through the feature list of the WebView provider factory held as delegate.
        return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
    }

    @Override
    public String getAcceptedRevision() {
        // Reads the accepted legal revision from the AppUpdater store.
        return ((AppUpdater) delegate).store.acceptedRevision();
    }

    /**
     * A null delegate counts as current, so `isStarted` and `isReady` return true when no
     * StaleCheck is present.
     */
    public boolean isUpToDate() {
        StaleCheck check = (StaleCheck) delegate;
        return check == null || check.isCurrent();
    }

    @Override
    public CanvasState getSettings() {
        // Returns the manifest cached by `cacheUpdateManifest` as read back by the store.
        return ((AppUpdater) delegate).store.readUpdateManifest();
    }

    /**
     * Handles the binary Matroska elements for MatroskaExtractor. Track-level ids call b(id) and store the
     * payload on the current track u. An id that is not listed throws ParserException.
     */
    public void parseMatroskaElement(int id, int contentSize, ExtractorInput input) throws IOException {
        // The delegate must be the MatroskaExtractor whose state this method reads and updates.
        MatroskaExtractor extractor = (MatroskaExtractor) delegate;
        SparseArray tracks = extractor.c;
        // Ids 0xA1 and 0xA3 fall through to the block parsing at the end; every other id is
        // handled by the nested checks, with 0x7672 the last one before the unexpected-id error.
        if (id != 0xA1 && id != 0xA3) {
            if (id != 0xA5) {
                if (id != 0x41ED) {
                    if (id != 0x4255) {
                        if (id != 0x47E2) {
                            if (id != 0x53AB) {
                                if (id != 0x63A2) {
                                    if (id != 0x7672) {
                                        throw ParserException.a("Unexpected id: " + id, null);
                                    }
                                    extractor.b(id);
                                    extractor.u.v = new byte[contentSize];
                                    input.S(extractor.u.v, 0, contentSize);
                                    return;
                                }
                                extractor.b(id);
                                extractor.u.k = new byte[contentSize];
                                input.S(extractor.u.k, 0, contentSize);
                                return;
                            }
                            // Reads a big-endian unsigned value of up to 4 bytes right-aligned
                            // into a zeroed 4-byte buffer: a 2-byte payload 01 02 becomes 00 00 01
                            // 02, which reads as 258. A `contentSize` above 4 gives a negative
                            // offset and fails in the read.
                            ByteHolder scratch = extractor.i_2;
                            Arrays.fill(scratch.data, (byte) 0);
                            input.S(scratch.data, 4 - contentSize, contentSize);
                            scratch.setPosition(0);
                            extractor.w = (int) scratch.readUnsignedInt();
                            return;
                        }
                        // The payload is copied into a fresh array that becomes the key bytes of
                        // the ConnectionTarget built with the fixed values 1, 0, 0.
                        byte[] encryptionKey = new byte[contentSize];
                        input.S(encryptionKey, 0, contentSize);
                        extractor.b(id);
                        extractor.u.j = new ConnectionTarget(1, 0, 0, encryptionKey);
                        return;
                    }
                    extractor.b(id);
                    extractor.u.i = new byte[contentSize];
                    input.S(extractor.u.i, 0, contentSize);
                    return;
                }
                extractor.b(id);
                MatroskaExtractor.Track currentTrack = extractor.u;
                int codecTag = currentTrack.g;
                // Only Dolby Vision configuration records ("dvvC" / "dvcC") are kept.
                if (codecTag != 1685485123 && codecTag != 1685480259) {
                    // Other codec tags skip the payload so the input stays aligned on the next
                    // element.
                    input.g(contentSize);
                } else {
                    currentTrack.N = new byte[contentSize];
                    input.S(currentTrack.N, 0, contentSize);
                }
                return;
            }
            // 0xA5 is handled only when G_3 is 2, which the block path leaves set after an 0xA1
            // element.
            if (extractor.G_3 != 2) return;
            MatroskaExtractor.Track track = (MatroskaExtractor.Track) tracks.get(extractor.M);
            // The payload is kept in `n` only when P is 4 and the track's codec string is "V_VP9";
            // otherwise it is skipped.
            if (extractor.P == 4 && "V_VP9".equals(track.b)) {
                ByteHolder supplemental = extractor.n;
                supplemental.reset(contentSize);
                input.S(supplemental.data, 0, contentSize);
                return;
            }
            input.g(contentSize);
            return;
        }
        ByteHolder blockHeader = extractor.g;
        // In state 0 the track number is read first as an EBML varint of up to 8 bytes; its byte
        // length is stored in N so later size arithmetic can subtract it.
        if (extractor.G_3 == 0) {
            VarintReader varintReader = extractor.b;
            extractor.M = (int) varintReader.readVarint(input, false, true, 8);
            extractor.N = varintReader.length;
            extractor.I = -9223372036854775807L;
            extractor.G_3 = 1;
            blockHeader.reset(0);
        }
        MatroskaExtractor.Track track = (MatroskaExtractor.Track) tracks.get(extractor.M);
        // An unknown track number skips the rest of the element, `contentSize` minus the
        // track-number bytes, and returns to state 0 for the next block.
        if (track == null) {
            input.g(contentSize - extractor.N);
            extractor.G_3 = 0;
            return;
        }
        track.X.getClass();
        // State 1 reads the three fixed header bytes once; G_3 becomes 2 at the end of this branch
        // so a resumed call does not parse the header again.
        if (extractor.G_3 == 1) {
            extractor.e(input, 3);
            // Bits 1 and 2 of the third header byte select the lacing: a flags byte 0x06 gives
            // (0x06 & 6) >> 1 = 3.
            int lacingMode = (blockHeader.data[2] & 6) >> 1;
            if (lacingMode == 0) {
                // Without lacing there is one sample: `contentSize` 100 with a 1-byte track number
                // gives 100 - 1 - 3 = 96 bytes.
                extractor.K = 1;
                int[] sizes = extractor.L;
                if (sizes == null) {
                    sizes = new int[1];
                } else if (sizes.length < 1) {
                    sizes = new int[Math.max(sizes.length * 2, 1)];
                }
                extractor.L = sizes;
                sizes[0] = contentSize - extractor.N - 3;
            } else {
                extractor.e(input, 4);
                // The fourth header byte holds the sample count minus one, so 0x03 means 4
                // samples.
                int sampleCount = (blockHeader.data[3] & 0xff) + 1;
                extractor.K = sampleCount;
                int[] sizes = extractor.L;
                if (sizes == null) {
                    sizes = new int[sampleCount];
                } else if (sizes.length < sampleCount) {
                    sizes = new int[Math.max(sizes.length * 2, sampleCount)];
                }
                extractor.L = sizes;
                int headerLength = 4;
                if (lacingMode == 2) {
                    // Fixed-size lacing splits the remaining bytes evenly: `contentSize` 101, N 1
                    // and 4 samples give (101 - 1 - 4) / 4 = 24 bytes each.
                    int laceSize = (contentSize - extractor.N - 4) / extractor.K;
                    Arrays.fill(sizes, 0, extractor.K, laceSize);
                } else if (lacingMode == 1) {
                    // Xiph lacing: each size is a run of 255 bytes plus a final byte.
                    int previousSizesTotal = 0;
                    for (int lace = 0; lace < extractor.K - 1; lace++) {
                        extractor.L[lace] = 0;
                        int value;
                        do {
                            // Each size byte grows the header by one; the bytes 255, 255, 10 add
                            // up to a size of 520 and use three header bytes.
                            extractor.e(input, ++headerLength);
                            value = blockHeader.data[headerLength - 1] & 0xff;
                            extractor.L[lace] += value;
                        } while (value == 255);
                        previousSizesTotal += extractor.L[lace];
                    }
                    // The last sample has no stored size; it takes whatever remains after the
                    // header and the other samples.
                    extractor.L[extractor.K - 1] = contentSize - extractor.N - headerLength - previousSizesTotal;
                } else {
                    if (lacingMode != 3) {
                        throw ParserException.a("Unexpected lacing value: " + lacingMode, null);
                    }
                    // EBML lacing: first size is a varint, the rest are signed varint differences.
                    int previousSizesTotal = 0;
                    for (int lace = 0; lace < extractor.K - 1; lace++) {
                        extractor.L[lace] = 0;
                        int readPosition = headerLength + 1;
                        extractor.e(input, readPosition);
                        // A zero leading byte has no length-marker bit in any of its 8 positions,
                        // so the size cannot be read.
                        if (blockHeader.data[headerLength] == 0) {
                            throw ParserException.a("No valid varint length mask found", null);
                        }
                        long readValue = 0L;
                        // The position of the highest set bit gives the number of extra bytes:
                        // 0x81 has no extra byte and value 1, while 0x40 0x10 has one extra byte
                        // and value 0x0010 = 16.
                        for (int lengthIndex = 0; lengthIndex < 8; lengthIndex++) {
                            int lengthMask = 1 << 7 - lengthIndex;
                            if ((blockHeader.data[headerLength] & lengthMask) != 0) {
                                int end = readPosition + lengthIndex;
                                extractor.e(input, end);
                                readValue = blockHeader.data[headerLength] & 0xff & ~lengthMask;
                                for (; readPosition < end; readPosition++) {
                                    readValue = readValue << 8 | blockHeader.data[readPosition] & 0xff;
                                }
                                if (lace > 0) {
                                    // Sizes after the first are signed differences stored with a
                                    // bias of 2^(7n+6) - 1; for one byte (n = 0) the bias is 63,
                                    // so 0xBF reads as 0 and 0x80 as -63.
                                    readValue -= (1L << lengthIndex * 7 + 6) - 1L;
                                }
                                break;
                            }
                        }
                        headerLength = readPosition;
                        // Values outside the int range are rejected before the narrowing cast
                        // below could wrap them.
                        if (readValue < Integer.MIN_VALUE || readValue > Integer.MAX_VALUE) {
                            throw ParserException.a("EBML lacing sample size out of range.", null);
                        }
                        int size = (int) readValue;
                        // Each difference is added to the previous size: a first size of 100
                        // followed by a difference of -10 gives 90.
                        if (lace != 0) {
                            size += extractor.L[lace - 1];
                        }
                        extractor.L[lace] = size;
                        previousSizesTotal += size;
                    }
                    extractor.L[extractor.K - 1] = contentSize - extractor.N - headerLength - previousSizesTotal;
                }
            }
            byte[] header = blockHeader.data;
            // The first two header bytes form a signed 16-bit timecode because `header[0]` is not
            // masked: FF FE gives -2.
            int timecode = header[0] << 8 | header[1] & 0xff;
            extractor.H = extractor.g(timecode) + extractor.B;
            // O is set to 1 when the track's `d` is 2, or when the element is 0xA3 with the top
            // bit of the third header byte set; otherwise it is 0.
            extractor.O = track.d != 2 && (id != 0xA3 || (blockHeader.data[2] & 0x80) != 128) ? 0 : 1;
            extractor.G_3 = 2;
            extractor.J = 0;
        }
        // For 0xA3 each sample is handed on with a time offset of `J * track.e / 1000` from H, and
        // the state returns to 0 once all samples are done.
        if (id == 0xA3) {
            // J only advances after a sample completes, so if reading throws part-way, a later
            // call resumes at the same sample.
            while (extractor.J < extractor.K) {
                int sampleBytes = extractor.h(input, track, extractor.L[extractor.J], false);
                extractor.c(track, extractor.J * track.e / 1000 + extractor.H, extractor.O, sampleBytes, 0);
                ++extractor.J;
            }
            extractor.G_3 = 0;
            return;
        }
        // For 0xA1 only each `h` result is stored back into L, and G_3 stays 2, which allows a
        // following 0xA5 element to be read.
        while (extractor.J < extractor.K) {
            extractor.L[extractor.J] = extractor.h(input, track, extractor.L[extractor.J], true);
            ++extractor.J;
        }
    }

    @Override
    public long getPosition() {
        // Always reports position 0.
        return 0L;
    }

    @Override
    public ServiceWorkerControllerBoundaryInterface getServiceWorkerController() {
        // Each boundary getter wraps the object returned by the delegate factory in a proxy of the
        // requested boundary interface.
        return (ServiceWorkerControllerBoundaryInterface)LegacyPlayerUtils.newProxy(ServiceWorkerControllerBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)delegate).getServiceWorkerController());
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface)LegacyPlayerUtils.newProxy(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)delegate).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface)LegacyPlayerUtils.newProxy(WebkitToCompatConverterBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)delegate).getWebkitToCompatConverter());
    }

    // Builds the RTSP media source through reflection so older player builds without these APIs still work.
    public ByteBufferVideoRenderer configureRtspSource(Object manifest, int maxAttempts, int connectTimeoutMillis, BufferPolicy delayMillis, boolean publishedDelayMillis, boolean readTimeoutMillis) {
        try {
            // The delegate must be the EventSink that receives every configuration log line below.
            EventSink eventSink = (EventSink) this.delegate;
            Object factory = RtspMediaSource.Factory.class.getConstructor(null).newInstance(null);
            // Zero in either argument selects the default value 1.
            int latencyMode = maxAttempts == 0 ? 1 : maxAttempts;
            int transportPreference = connectTimeoutMillis == 0 ? 1 : connectTimeoutMillis;
            // RTCP feedback is planned only when requested and `latencyMode` is 2.
            boolean feedbackPlanned = readTimeoutMillis && latencyMode == 2;
            int transportMode;
            // The TCP request wins over everything and selects mode 2; without it, planned
            // feedback lets LegacyMediaUtils derive the mode, and otherwise mode 1 is used.
            if (publishedDelayMillis) {
                transportMode = 2;
            } else if (feedbackPlanned) {
                transportMode = LegacyMediaUtils.clampTrackType(latencyMode, transportPreference);
            } else {
                transportMode = 1;
            }
            boolean strategyConfigured;
            try {
                String strategyName;
                // Modes 1 to 4 map to strategy constant names; any other mode reaches `throw
                // null`, whose NullPointerException is caught below and leaves the strategy unset.
                switch (transportMode) {
                    case 1:
                        strategyName = "EXOPLAYER_DEFAULT";
                        break;
                    case 2:
                        strategyName = "FORCE_TCP";
                        break;
                    case 3:
                        strategyName = "FORCE_UDP";
                        break;
                    case 4:
                        strategyName = "AUTO_UDP_THEN_TCP";
                        break;
                    default:
                        throw null;
                }
                // The constant and setter are both looked up reflectively, so a player without
                // either lands in the catch instead of failing to load.
                int strategy = ((Number) RtspTransportStrategy.class.getField(strategyName).get(null)).intValue();
                RtspMediaSource.Factory.class.getMethod("setRtspTransportStrategy", int.class).invoke(factory, strategy);
                eventSink.logEvent("rtsp transport-strategy configured=".concat(CastHelpers.transportModeName(transportMode)));
                strategyConfigured = true;
            }
            catch (Throwable e) {
                // A failure is logged only when a non-default mode was requested, since mode 1
                // needs no strategy call.
                if (transportMode != 1) {
                    eventSink.logEvent("rtsp transport-strategy api unsupported reason=".concat(describeError(e)));
                }
                strategyConfigured = false;
            }
            // When the strategy could not be set but feedback is planned, the plan falls back to
            // forced TCP.
            if (!strategyConfigured && transportMode != 2 && feedbackPlanned) {
                eventSink.logEvent("rtsp transport-strategy unsupported requested=" + CastHelpers.transportModeName(transportMode) + " fallback=force_tcp");
                transportMode = 2;
            }
            boolean forceTcp = transportMode == 2;
            if (!strategyConfigured && forceTcp) {
                // Forced TCP without the strategy API uses the older boolean setter; a failure
                // here is not caught locally and leaves the method through the outer handler.
                factory.getClass().getMethod("setForceUseRtpTcp", boolean.class).invoke(factory, Boolean.TRUE);
            }
            boolean recoveryConfigured;
            boolean feedbackConfigured;
            if (feedbackPlanned) {
                try {
                    // Reading the constant fails early on player builds without RTCP feedback support.
                    int gapThreshold = RtcpFeedbackPolicy.DEFAULT_SEQUENCE_GAP_REQUEST_THRESHOLD;
                    // Both listeners are dynamic proxies backed by ExtractorsProxyHandler: kind 0 is
                    // diagnostics and kind 1 is feedback. Any failure in this block leaves
                    // feedback off and applies the passive defaults.
                    Object diagnostics = Proxy.newProxyInstance(
                            RtspDiagnosticsListener.class.getClassLoader(),
                            new Class[]{RtspDiagnosticsListener.class},
                            new ExtractorsProxyHandler(0, this));
                    Object feedback = Proxy.newProxyInstance(
                            RtspFeedbackListener.class.getClassLoader(),
                            new Class[]{RtspFeedbackListener.class},
                            new ExtractorsProxyHandler(1, this));
                    Object policy = LegacyMediaUtils.buildRtcpPolicy(maxAttempts, transportMode);
                    Method setDiagnosticsListener = RtspMediaSource.Factory.class
                            .getMethod("setRtspDiagnosticsListener", RtspDiagnosticsListener.class);
                    Method setFeedbackListener = RtspMediaSource.Factory.class
                            .getMethod("setRtspFeedbackListener", RtspFeedbackListener.class);
                    Method setFeedbackPolicy = RtspMediaSource.Factory.class
                            .getMethod("setRtcpFeedbackPolicy", RtcpFeedbackPolicy.class);
                    setDiagnosticsListener.invoke(factory, diagnostics);
                    setFeedbackListener.invoke(factory, feedback);
                    setFeedbackPolicy.invoke(factory, policy);
                    eventSink.logEvent("rtsp feedback configured=true");
                    feedbackConfigured = true;
                }
                catch (Throwable e) {
                    eventSink.logEvent("rtsp feedback unsupported reason=".concat(describeError(e)));
                    // On failure the passive defaults are applied directly, without the log line
                    // that `logPassiveDefaults` writes.
                    LegacyMediaUtils.configureRtspSource(factory);
                    feedbackConfigured = false;
                }
                if (feedbackConfigured) {
                    // Recovery is tied to the raw `maxAttempts` value 2, not to `latencyMode`, so
                    // a passed 0 that became 1 never enables it.
                    if (maxAttempts == 2) {
                        if (maxAttempts == 2 && delayMillis != null) {
                            // A `streamCount` of 3 selects the strict backlog policy with zero
                            // delay; otherwise `maxLatencyMs` is used, with 800 ms when it is zero
                            // or negative.
                            boolean strictBacklog = delayMillis.streamCount == 3;
                            boolean lowLatency = !strictBacklog && maxAttempts == 2;
                            Object recoveryPolicy;
                            if (strictBacklog) {
                                recoveryPolicy = LegacyPlayerUtils.createRtspRecoveryPolicy(0L, false, true);
                            } else {
                                int maxLatencyMs = delayMillis.maxLatencyMs;
                                recoveryPolicy = LegacyPlayerUtils.createRtspRecoveryPolicy(maxLatencyMs <= 0 ? 800L : maxLatencyMs, lowLatency, false);
                            }
                            // The policy is offered to three setter names in turn and the first
                            // accepted one wins; if none accepts it, the two low-latency boolean
                            // setters are tried, which only applies when the strict backlog case
                            // is off.
                            recoveryConfigured = recoveryPolicy != null
                                    && (LegacyPlayerUtils.invokeAssignableMethod(factory, recoveryPolicy, "setRtpRecoveryPolicy")
                                    || LegacyPlayerUtils.invokeAssignableMethod(factory, recoveryPolicy, "setRtspRecoveryPolicy")
                                    || LegacyPlayerUtils.invokeAssignableMethod(factory, recoveryPolicy, "setRtspBacklogRecoveryPolicy"))
                                    || !strictBacklog && lowLatency
                                    && (LegacyPlayerUtils.enableBooleanSetter(factory, "setLowLatencyRtpRecoveryEnabled")
                                    || LegacyPlayerUtils.enableBooleanSetter(factory, "setLowLatencyRtspRecoveryEnabled"));
                        } else {
                            recoveryConfigured = false;
                        }
                        eventSink.logEvent("rtsp low-latency recovery-policy configured=" + recoveryConfigured);
                    } else {
                        recoveryConfigured = false;
                    }
                    try {
                        // Packet diagnostics are switched off; a missing setter and any other
                        // failure are logged as separate outcomes and neither stops the setup.
                        RtspMediaSource.Factory.class.getMethod("setRtspPacketDiagnosticsEnabled", boolean.class)
                                .invoke(factory, false);
                        eventSink.logEvent(new StringBuilder("rtsp packet-diagnostics enabled=").append(false).toString());
                    } catch (NoSuchMethodException e) {
                        eventSink.logEvent("rtsp packet-diagnostics unsupported");
                    } catch (Throwable t) {
                        eventSink.logEvent("rtsp packet-diagnostics configure failed reason=".concat(describeError(t)));
                    }
                } else {
                    logPassiveDefaults(factory, "active-api-unavailable");
                    recoveryConfigured = false;
                }
            } else {
                logPassiveDefaults(factory, "passive-plan");
                recoveryConfigured = false;
                feedbackConfigured = false;
            }
            // `onStopped` is called whenever feedback is not active, and any error from it is
            // ignored so the source is still created.
            if (!feedbackConfigured) {
                try {
                    eventSink.onStopped();
                }
                catch (Throwable ignored) {
                }
            }
            // `getMethod` needs the exact parameter type, so the lookup uses the manifest's
            // runtime class as the parameter type.
            Method createMediaSource = RtspMediaSource.Factory.class.getMethod("createMediaSource", manifest.getClass());
            // The renderer carries the created source together with the final transport mode and
            // which features were actually configured.
            return new ByteBufferVideoRenderer(
                    createMediaSource.invoke(factory, manifest),
                    transportMode,
                    recoveryConfigured,
                    forceTcp,
                    feedbackConfigured,
                    false);
        } catch (Throwable undeclared) {
            // Rethrows checked reflection exceptions, including InvocationTargetException
            // wrappers, without wrapping them or declaring them.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Transport monitor of the legacy player (delegate is its PlayerHolder): a transfer listener for
     * the HTTP load of one slot, reporting its first transfer and first bytes as stages 4 and 5.
     */
    public void start(long slotId, long startedAtMs) {
        // A new `start` overwrites the previous slot and replaces the listener, so only the latest
        // slot is monitored.
        this.monitoredSlotId = slotId;
        this.monitorStartedAtMs = startedAtMs;
        // Each listener gets two fresh AtomicBoolean flags, so a restarted monitor reports its
        // first events again.
        this.transferListener = Proxy.newProxyInstance(TransferListener.class.getClassLoader(),
                new Class[]{TransferListener.class},
                new TransferEventHandler(this, new AtomicBoolean(), slotId, new AtomicBoolean()));
    }

    public void stop() {
        // Clearing the slot and dropping the listener stops reporting; `monitorStartedAtMs` keeps
        // its last value.
        this.monitoredSlotId = 0L;
        this.transferListener = null;
    }

    /**
     * Applies the passive RTSP defaults through LegacyMediaUtils and logs each flag; "configured"
     * is true only when all five flags hold.
     */
    public void logPassiveDefaults(Object factory, String reason) {
        PassiveDefaultsResult defaults = LegacyMediaUtils.configureRtspSource(factory);
        StringBuilder builder = LogText.builder("rtsp passive-defaults reason=", reason, " configured=");
        boolean packetDiagnosticsDisabled = defaults.packetDiagnosticsDisabled;
        boolean recoveryDisabled = defaults.recoveryDisabled;
        boolean feedbackDefault = defaults.feedbackDefault;
        boolean feedbackNull = defaults.feedbackNull;
        boolean diagnosticsNull = defaults.diagnosticsNull;
        String message = builder.append(diagnosticsNull && feedbackNull && feedbackDefault && recoveryDisabled && packetDiagnosticsDisabled)
                .append(" diagnosticsNull=").append(diagnosticsNull)
                .append(" feedbackNull=").append(feedbackNull)
                .append(" feedbackDefault=").append(feedbackDefault)
                .append(" recoveryDisabled=").append(recoveryDisabled)
                .append(" packetDiagnosticsDisabled=").append(packetDiagnosticsDisabled)
                .toString();
        ((EventSink) this.delegate).logEvent(message);
    }

    @Override
    public boolean isReady() {
        return this.isUpToDate();
    }

    /**
     * Removes up to 20 events from the head of the queue, oldest first; `Math.max(20, 0)` is
     * simply 20, and an empty queue gives an empty list. On a failed send the caller can hand the
     * batch back to `checkQueue` to restore it.
     */
    public synchronized ArrayList drainBatch() {
        int count = Math.min(Math.max(20, 0), ((ArrayDeque) this.delegate).size());
        ArrayList batch = new ArrayList(count);
        for (int i = 0; i < count; ++i) {
            // Each element is cast to EventEnvelope, so the queue must hold only envelopes.
            EventEnvelope queuedEvent = (EventEnvelope) ((ArrayDeque) this.delegate).removeFirst();
            batch.add(queuedEvent);
        }
        return batch;
    }

    /**
     * Does nothing unless `handoffToProjection` is set; the delegate must be the
     * CastSettingsController whose activity starts the service.
     */
    public void startDiscoveryService(boolean handoffToProjection) {
        if (handoffToProjection) {
            MainActivity activity = ((CastSettingsController)this.delegate).activity;
            Intent intent = new Intent((Context)activity, ProjectionDiscoveryService.class);
            intent.setAction("com.jalrobex.labi.cast.receiver.action.START_BACKGROUND");
            try {
                // From API 26 the service is started as a foreground service; older releases use a
                // plain `startService`.
                if (Build.VERSION.SDK_INT >= 26) {
                    AndroidCompat.startForegroundService(activity, intent);
                } else {
                    activity.startService(intent);
                }
            }
            catch (RuntimeException exception) {
                // A start failure is logged with the exception's class name only and is not
                // rethrown.
                activity.diagnosticLog.warn("app-lifecycle", "background-service-start-failed", "error=" + exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Handles Matroska integer elements on the MatroskaExtractor delegate; the second parameter,
     * despite its name, is the element's integer value for every id. Ids that only validate throw
     * ParserException when the value differs from the supported one, and unlisted ids are ignored.
     */
    public void parseMatroskaIntegerElement(int id, long minimumBlockDurationUs) throws ParserException {
        MatroskaExtractor extractor = (MatroskaExtractor) delegate;
        switch (id) {
            case 0x5031:
                // Only the value 0 is accepted for this id.
                if (minimumBlockDurationUs != 0L) {
                    throw ParserException.a("ContentEncodingOrder " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x5032:
                if (minimumBlockDurationUs != 1L) {
                    throw ParserException.a("ContentEncodingScope " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x83:
                extractor.b(id);
                extractor.u.d = (int) minimumBlockDurationUs;
                break;
            case 0x88:
                extractor.b(id);
                // Stored as true only for the value 1; any other value stores false.
                extractor.u.V = minimumBlockDurationUs == 1L;
                break;
            case 0x9B:
                extractor.I = extractor.g(minimumBlockDurationUs);
                break;
            case 0x9F:
                extractor.b(id);
                extractor.u.O = (int) minimumBlockDurationUs;
                break;
            case 0xB0:
                extractor.b(id);
                extractor.u.m = (int) minimumBlockDurationUs;
                break;
            case 0xB3:
                extractor.a(id);
                extractor.C.a(extractor.g(minimumBlockDurationUs));
                break;
            case 0xBA:
                extractor.b(id);
                extractor.u.n = (int) minimumBlockDurationUs;
                break;
            case 0xD7:
                extractor.b(id);
                extractor.u.c = (int) minimumBlockDurationUs;
                break;
            case 0xE7:
                extractor.B = extractor.g(minimumBlockDurationUs);
                break;
            case 0xEE:
                extractor.P = (int) minimumBlockDurationUs;
                break;
            case 0xF1:
                // Handled only the first time: E is set afterwards, so later occurrences are
                // ignored.
                if (!extractor.E) {
                    extractor.a(id);
                    extractor.D.a(minimumBlockDurationUs);
                    extractor.E = true;
                }
                break;
            case 0xFB:
                extractor.Q = true;
                break;
            case 0x41E7:
                extractor.b(id);
                extractor.u.g = (int) minimumBlockDurationUs;
                break;
            case 0x4254:
                if (minimumBlockDurationUs != 3L) {
                    throw ParserException.a("ContentCompAlgo " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x4285:
                // Accepts 1 and 2; the other validation ids each accept one value.
                if (minimumBlockDurationUs < 1L || minimumBlockDurationUs > 2L) {
                    throw ParserException.a("DocTypeReadVersion " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x42F7:
                if (minimumBlockDurationUs != 1L) {
                    throw ParserException.a("EBMLReadVersion " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x47E1:
                if (minimumBlockDurationUs != 5L) {
                    throw ParserException.a("ContentEncAlgo " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x47E8:
                if (minimumBlockDurationUs != 1L) {
                    throw ParserException.a("AESSettingsCipherMode " + minimumBlockDurationUs + " not supported", null);
                }
                break;
            case 0x53AC:
                // Stored as the value plus `q`, so the result is the given offset moved by `q`.
                extractor.x = minimumBlockDurationUs + extractor.q;
                break;
            case 0x53B8: {
                int mode = (int) minimumBlockDurationUs;
                extractor.b(id);
                // Maps 0 to 0, 1 to 2, 3 to 1 and 15 to 3; any other value leaves `w` unchanged.
                if (mode == 0) {
                    extractor.u.w = 0;
                } else if (mode == 1) {
                    extractor.u.w = 2;
                } else if (mode == 3) {
                    extractor.u.w = 1;
                } else if (mode == 15) {
                    extractor.u.w = 3;
                }
                break;
            }
            case 0x54B0:
                extractor.b(id);
                extractor.u.o = (int) minimumBlockDurationUs;
                break;
            case 0x54B2:
                extractor.b(id);
                extractor.u.q = (int) minimumBlockDurationUs;
                break;
            case 0x54BA:
                extractor.b(id);
                extractor.u.p = (int) minimumBlockDurationUs;
                break;
            case 0x55AA:
                extractor.b(id);
                extractor.u.U = minimumBlockDurationUs == 1L;
                break;
            case 0x55EE:
                extractor.b(id);
                extractor.u.f = (int) minimumBlockDurationUs;
                break;
            case 0x56AA:
                extractor.b(id);
                extractor.u.R = minimumBlockDurationUs;
                break;
            case 0x56BB:
                extractor.b(id);
                extractor.u.S = minimumBlockDurationUs;
                break;
            case 0x6264:
                extractor.b(id);
                extractor.u.P = (int) minimumBlockDurationUs;
                break;
            case 0x75A2:
                extractor.R = minimumBlockDurationUs;
                break;
            case 0x7671: {
                extractor.b(id);
                int projection = (int) minimumBlockDurationUs;
                // Values 0 to 3 are stored as they are; any other value leaves `r` unchanged.
                if (projection == 0) {
                    extractor.u.r = 0;
                } else if (projection == 1) {
                    extractor.u.r = 1;
                } else if (projection == 2) {
                    extractor.u.r = 2;
                } else if (projection == 3) {
                    extractor.u.r = 3;
                }
                break;
            }
            case 0x23E383:
                extractor.b(id);
                extractor.u.e = (int) minimumBlockDurationUs;
                break;
            case 0x2AD7B1:
                extractor.r = minimumBlockDurationUs;
                break;
            case 0x55B9: {
                extractor.b(id);
                int range = (int) minimumBlockDurationUs;
                // The two values are swapped: 1 stores 2 and 2 stores 1; other values leave `A`
                // unchanged.
                if (range == 1) {
                    extractor.u.A = 2;
                } else if (range == 2) {
                    extractor.u.A = 1;
                }
                break;
            }
            case 0x55BA: {
                extractor.b(id);
                int colorTransfer = VideoColorInfo.isoTransferCharacteristicsToColorTransfer((int) minimumBlockDurationUs);
                // -1 means the value has no mapping, in which case the previous `z` is kept.
                if (colorTransfer != -1) {
                    extractor.u.z = colorTransfer;
                }
                break;
            }
            case 0x55BB: {
                extractor.b(id);
                // `x` is set even when the primaries value has no mapping and `y` is left
                // unchanged.
                extractor.u.x = true;
                int colorSpace = VideoColorInfo.isoColorPrimariesToColorSpace((int) minimumBlockDurationUs);
                if (colorSpace != -1) {
                    extractor.u.y = colorSpace;
                }
                break;
            }
            case 0x55BC:
                extractor.b(id);
                extractor.u.B = (int) minimumBlockDurationUs;
                break;
            case 0x55BD:
                extractor.b(id);
                extractor.u.C = (int) minimumBlockDurationUs;
                break;
            default:
                break;
        }
    }

    public Intent buildUnknownSourcesIntent(int buildVersion) {
        // Only `buildVersion` 1 on API 26 or later opens the per-app install-sources screen for
        // this package; every other case opens the general security settings.
        if (buildVersion == 1 && Build.VERSION.SDK_INT >= 26) {
            Activity activity = (Activity)this.delegate;
            return new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
        }
        return new Intent("android.settings.SECURITY_SETTINGS");
    }

    public boolean isLegalManifestUrl(String candidate) {
        ProductSource source = (ProductSource)this.delegate;
        // The origin and slug are quoted, so their dots match literally, and only three locale
        // suffixes pass: the same path ending in manifest.en-US.json matches, while one ending in
        // manifest.fr-FR.json does not.
        return candidate.matches(Pattern.quote(source.origin + "/" + source.slug + "/legal/manifest.") + "(zh-CN|zh-TW|en-US)\\.json");
    }

    // Serves the legal documents bundled in the APK instead of fetching them.
    public NetworkMonitor fetchLegalDocuments(ProductSource productSource, AnalyticsListener2 cache) throws IOException {
        // Only a non-null cache together with one specific origin and slug are served from bundled
        // files; everything else returns null, which means there is no bundled answer.
        if (cache != null && "https://legal.example".equals(productSource.origin) && "crayon-cast-tv".equals(productSource.slug)) {
            String string = productSource.locale;
            // Only two locales are bundled, and `minVersion` is compared as a string, so the check
            // relies on its fixed-width format sorting correctly.
            if (("zh-CN".equals(string) || "en-US".equals(string)) && productSource.minVersion.compareTo("2026-11-04") <= 0) {
                // The manifest is capped at 32768 bytes and each HTML document at 131072 bytes by
                // `readBundledAsset`.
                CommandRouter parsed = ProductSource.parseManifest(
                        this.readBundledAsset(32768, "product-legal/crayon-cast-tv/legal/manifest." + string + ".json"),
                        productSource.manifestUrl(),
                        productSource,
                        new PlayerBundleFactory(20),
                        null);
                AppConfig config = (AppConfig) parsed.transport;
                // The parsed manifest must name the same revision as the bundled release
                // directory, otherwise loading fails.
                if (!"2026-11-04".equals(config.requiredRevision)) {
                    throw new IOException("unexpected bundled legal revision");
                }
                String releaseDir = ReceiverConstants.concatThree("product-legal/crayon-cast-tv/legal/releases/2026-11-04/", string, "/");
                byte[] userAgreement = this.readBundledAsset(131072, releaseDir + "user-agreement.html");
                LegalCache userAgreementDocument = LegalCache.createDocument((AppInfo) parsed.authority, userAgreement);
                byte[] privacyPolicy = this.readBundledAsset(131072, releaseDir + "privacy-policy.html");
                // parsed.authority describes the user agreement and parsed.resolver the privacy policy.
                return NetworkMonitor.create(LegalCache.createPair(config, userAgreementDocument, LegalCache.createDocument((AppInfo) parsed.resolver, privacyPolicy)), cache, 3);
            }
        }
        return null;
    }

    public CastReceiverSupport openMulticastSocket(LocalInterface localInterface) throws IOException {
        // The socket is created unbound so address reuse can be set before binding to an ephemeral
        // port.
        MulticastSocket multicastSocket = new MulticastSocket(null);
        try {
            multicastSocket.setReuseAddress(true);
            multicastSocket.bind(new InetSocketAddress(0));
            multicastSocket.setNetworkInterface(localInterface.networkInterface);
            multicastSocket.setTimeToLive(((SendOptions)this.delegate).timeToLive);
        } catch (IOException | RuntimeException e) {
            // Any setup failure closes the socket before rethrowing, so callers receive either a
            // configured socket or no socket at all.
            multicastSocket.close();
            throw e;
        }
        // The socket is returned wrapped in a new instance; `sendSsdpSearch` reads it back from
        // `delegate` and closes it.
        return new CastReceiverSupport(multicastSocket);
    }

    public void openLegalLink(UpdateRequest updateRequest, int documentType) {
        // The delegate must be the PlaybackActivity used to show the dialog or start the viewer.
        PlaybackActivity activity = (PlaybackActivity)this.delegate;
        // In async mode the cached document text is shown in a dialog: `second` for type 1 and
        // `third` for any other type; with no cached documents nothing happens.
        if (updateRequest.async) {
            NetworkMonitor documents = updateRequest.cache;
            if (documents == null) {
                return;
            }
            new AlertDialog.Builder((Context)activity).setTitle(documentType == 1 ? "用户协议" : "隐私政策").setMessage((String) (documentType == 1 ? documents.second : documents.third)).setPositiveButton("返回", new DismissClickListener()).show();
            return;
        }
        OverlayCard links = updateRequest.callbacks;
        // Otherwise a link is taken from the overlay card, type 1 reading `accentColor` and other
        // types `textColor`, and it is opened only when LegalUrls accepts it as an HTTP URL.
        String c = documentType == 1 ? (String) links.accentColor : (String) links.textColor;
        if (!LegalUrls.isHttpUrl(c)) return;
        try {
            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(c));
            activity.startActivity(viewIntent);
        }
        catch (RuntimeException runtimeException) {
        }
    }

    public Metadata readId3Metadata(ExtractorInput extractorInput, media.id3.FrameIdFilter framePredicate) throws IOException {
        // The delegate must be the 10-byte ByteHolder from the no-argument constructor, which
        // matches the size of one ID3 header.
        ByteHolder scratch = (ByteHolder)this.delegate;
        int n = 0;
        Metadata metadata = null;
        // Consecutive ID3 tags are walked header by header; only the first tag is decoded, later
        // ones are only counted, and the loop stops at end of input or at the first non-ID3
        // header.
        while (true) {
            try {
                extractorInput.R(scratch.data, 0, 10);
            }
            catch (EOFException eOFException) {
                break;
            }
            scratch.setPosition(0);
            // 0x494433 is the "ID3" tag marker.
            boolean hasId3Header = scratch.readUnsignedInt24() == 4801587;
            if (!hasId3Header) {
                break;
            }
            // Skips the 2 version bytes and the flags byte so the next read is the size field.
            scratch.skipBytes(3);
            int framesLength = scratch.readSynchSafeInt();
            // The synchsafe size excludes the 10-byte header: a size of 100 makes the tag 110
            // bytes.
            int tagLength = framesLength + 10;
            if (metadata == null) {
                byte[] tag = new byte[tagLength];
                System.arraycopy(scratch.data, 0, tag, 0, 10);
                extractorInput.R(tag, 10, framesLength);
                metadata = new Id3Decoder(framePredicate).t0(tagLength, tag);
            } else {
                extractorInput.T(framesLength);
            }
            // `n` totals all tag lengths; two tags with sizes 100 and 50 give 110 + 60 = 170,
            // which is handed to T after the loop.
            n += tagLength;
        }
        extractorInput.e();
        extractorInput.T(n);
        return metadata;
    }

    public String applyTrackInfo(UpnpEventPublisher upnpEventPublisher) {
        // The counters are copied while holding the stats object's lock so a reader does not see a
        // half-updated set; `toJson` itself runs after the lock is released.
        synchronized (this.delegate) {
            if (upnpEventPublisher == null) {
                ((DeviceRequestStats)this.delegate).genaSubscriptions = 0;
            } else {
                SubscriptionStats eventPublisherStats = upnpEventPublisher.getStats();
                ((DeviceRequestStats)this.delegate).genaSubscriptions = eventPublisherStats.subscriptionCount;
                ((DeviceRequestStats)this.delegate).genaSubscriptionCapacity = eventPublisherStats.subscriptionCapacity;
                ((DeviceRequestStats)this.delegate).genaSubscriptionRejected = eventPublisherStats.rejectedCount;
                ((DeviceRequestStats)this.delegate).genaNotifySuccess = eventPublisherStats.changeCount;
                ((DeviceRequestStats)this.delegate).genaNotifyFailure = eventPublisherStats.failureCount;
                ((DeviceRequestStats)this.delegate).genaNotifyQueued = eventPublisherStats.queuedCount;
                ((DeviceRequestStats)this.delegate).genaNotifyQueueCapacity = eventPublisherStats.notifyQueueCapacity;
                ((DeviceRequestStats)this.delegate).genaNotifyActiveSubscriptions = eventPublisherStats.cancelledCount;
                ((DeviceRequestStats)this.delegate).genaNotifyPendingReplacements = eventPublisherStats.threadCount;
                ((DeviceRequestStats)this.delegate).genaNotifyDropped = eventPublisherStats.oldestEntryMs;
                ((DeviceRequestStats)this.delegate).genaNotifyRejected = eventPublisherStats.newestEntryMs;
            }
        }
        return ((DeviceRequestStats)this.delegate).toJson();
    }

    public CastReceiverSupport(QueuePolicy queuePolicy) {
        // Creates the event queue used by `drainBatch` and `checkQueue`; the policy is only
        // checked for null here.
        this.delegate = new ArrayDeque();
        ReceiverSupport.requireNonNull((Object)queuePolicy, "queuePolicy");
    }

    public CastReceiverSupport(ProductSource productSource) {
        new PlayerBundleFactory(22);
        // Stores the ProductSource used by `isLegalManifestUrl`.
        this.delegate = productSource;
    }

    public CastReceiverSupport(Context context, int n) {
        // 25 nests an instance holding a LegalContentLoader, the chain `resolveActiveNetwork`
        // expects; 26 holds the loader directly; every other value holds a ContextHolder for
        // `readBundledAsset`.
        switch (n) {
            case 25: {
                this.delegate = new CastReceiverSupport(context, 26);
                return;
            }
            case 26: {
                this.delegate = new LegalContentLoader(context);
                return;
            }
            default: {
                this.delegate = new ContextHolder(context);
                return;
            }
        }
    }

    public CastReceiverSupport(SendOptions sendOptions) {
        // Nests the options in an inner instance so `sendSsdpSearch` can call
        // `openMulticastSocket` on its delegate.
        this.delegate = new CastReceiverSupport((Object) sendOptions);
    }

    public CastReceiverSupport() {
        // A 10-byte buffer, enough for one ID3 header read by `readId3Metadata`.
        this.delegate = new ByteHolder(10);
    }

    public CastReceiverSupport(String string, EncryptedEventBatch encryptedEventBatch) {
        // Stores the encrypted batch as delegate.
        this.delegate = encryptedEventBatch;
    }

    /**
     * The unchecked cast to T lets any Throwable leave without a throws clause; the
     * RuntimeException return type allows `throw sneakyThrow(e)` to satisfy the compiler, though
     * the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
