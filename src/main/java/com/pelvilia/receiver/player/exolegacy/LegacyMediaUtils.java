/*
 * Provides static helpers for the legacy ExoPlayer receiver path. They cover request and URL
 * screening, playback error construction, RTSP source tuning through reflection, and parsing of
 * Vorbis comments, WAV chunks, H.264 SPS/PPS and JPEG Exif orientation. They also include small
 * DER encoders used to build and read RSA material, and overlay views built in code. Most helpers
 * are pure and keep no state. The shared state is the TLS patch flags, guarded by the class lock,
 * and the reflection handles that resolveEffectReflection fills on first use. The DER helpers
 * compose: encodeTlv wraps content, and encodeObjectIdentifier, encodeBitString and encodeUtcTime
 * all feed it, as parseDevicePublicKey and buildSelfSignedCertificate do.
 */
package com.pelvilia.receiver.player.exolegacy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.capability.BufferPolicy;
import app.capability.ErrorCategory;
import app.capability.MediaSource2;
import app.capability.PlaybackRequest;

import app.cast.ProjectionSession;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;

import app.castplayer.Assertions;
import app.castplayer.ByteHolder;
import app.castplayer.Util;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.effect.DefaultVideoFrameProcessor;
import com.google.android.exoplayer2.effect.ScaleAndRotateTransformation;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.source.rtsp.RtcpFeedbackPolicy;
import com.google.android.exoplayer2.upstream.DataSpec;

import task.AcceptTask;

import app.runtime.control.RequestContext;
import control.TrackStatus;

import dev.pritetia.EncryptedEventBatch;

import app.cast.dispatch.BackoffState;

import java.nio.charset.StandardCharsets;

import errors.PlaybackError;

import feature.Feature;
import feature.FeatureDefaults;
import feature.FeatureEntry;
import feature.FeatureRegistry;

import player.legacy.LegacyPlayerUtils;

import picture.PictureBlockParser;

import app.playback.BitReader;
import app.playback.Resolution;
import app.playback.PlaybackAdapter;
import app.playback.RuntimeEnums;

import primitives.IntSpanCollection;

import runtime.SharedState;

import app.cache.net.ReceiverState;

import receiver.support.ReceiverSupport;

import app.failure.PlaybackFailure;

import upload.UploadSink;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class LegacyMediaUtils implements UploadSink {
    /** The legacy helpers' log sink, set by CastReceiver on each playback attach; null before. */
    public static volatile app.update.ShortLinkLogger logger;

    /**
     * Set before the install attempt, so a failed install is recorded once and never retried. Read
     * and written only inside the synchronized TLS methods below.
     */
    public static boolean tlsPatchAttempted;
    /**
     * True only after setDefaultSSLSocketFactory returned without throwing; it stays false on
     * every SDK outside 16-20.
     */
    public static boolean tlsPatchInstalled;
    /**
     * Empty until the install throws a RuntimeException; it then holds that exception's simple
     * class name, which getTlsPatchError reports.
     */
    public static String tlsPatchError = "";
    /**
     * These cached reflection handles stay null until resolveEffectReflection looks them up, and
     * are reused on every later call.
     */
    public static Constructor scaleRotateBuilderConstructor;
    public static Method setRotationDegreesMethod;
    public static Method scaleRotateBuildMethod;
    public static Constructor frameProcessorFactoryBuilderConstructor;
    public static Method frameProcessorFactoryBuildMethod;
    public static volatile SharedState sharedState;

    public abstract LegacyMediaUtils dispatchEncryptedBatch(EncryptedEventBatch encryptedEventBatch);

    /**
     * Multiplies by the display density and adds 0.5 before the int cast truncates, so positive
     * results round to the nearest pixel: 7 dp at density 1.5 gives 10.5 + 0.5 = 11 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The factor is raised to at least 0.1 and the result to at least 1. Factor 1.5 with value 7
     * gives round(10.5) = 11. Factor 0 with value 5 becomes 0.1 * 5 = 0.5, which rounds to 1.
     */
    public static int scaleByFactor(float scaleFactor, int value) {
        return Math.max(1, Math.round(Math.max(0.1f, scaleFactor) * value));
    }

    /**
     * Linear search over the half-open range [fromIndex, toIndex) that returns the first match or
     * -1. There is no bounds check, so toIndex must not exceed values.length.
     */
    public static int indexOfInt(int[] values, int target, int fromIndex, int toIndex) {
        for (int i = fromIndex; i < toIndex; i++) {
            if (values[i] == target) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recurses down the cause chain, writing "ClassName message " for each level with a null
     * message shown as empty. The result therefore ends with a space, and a null error gives "".
     */
    public static String describeThrowable(Throwable error) {
        if (error == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(error.getClass().getName()).append(" ").append(error.getMessage() != null ? error.getMessage() : "").append(" ");
        sb.append(describeThrowable(error.getCause()));
        return sb.toString();
    }

    /**
     * Builds a 32-bit value one byte at a time. In little-endian mode index 3 is read first, so
     * the last byte becomes the most significant: bytes 01 02 03 04 give 0x01020304 big-endian and
     * 0x04030201 little-endian. It returns a long so that values above Integer.MAX_VALUE stay
     * positive.
     */
    public static long readUnsignedInt(byte[] data, int offset, boolean littleEndian) {
        long value = 0L;
        for (int i = 0; i < 4; i++) {
            int index = littleEndian ? (3 - i) : i;
            value = (value << 8) | (data[offset + index] & 0xFF);
        }
        return value;
    }

    /**
     * A null host counts as local. Brackets are stripped so that a URI host such as "[::1]"
     * compares as "::1".
     */
    public static boolean isLocalHost(String host) {
        if (host == null) {
            return true;
        }
        String normalized = host.toLowerCase(Locale.ROOT).replace("[", "").replace("]", "");
        // Only hosts containing ':' go through InetAddress. The address checks reject any-local,
        // loopback, multicast and link-local addresses, plus any result of four bytes whose first
        // byte is 0. If parsing throws, the host is treated as local.
        if (normalized.contains(":")) {
            try {
                InetAddress address = InetAddress.getByName(normalized);
                if (address.getAddress().length == 4 && address.getAddress()[0] == 0) {
                    return true;
                }
                if (address.isAnyLocalAddress()
                    || address.isLoopbackAddress()
                    || address.isMulticastAddress()
                    || address.isLinkLocalAddress()) {
                    return true;
                }
            } catch (Exception ignored) {
                return true;
            }
        }
        // These string tests run for every host, resolved or not, so "localhost", names under
        // ".localhost", "::", "::1" and dotted IPv4 text starting with "127." or "0." are caught
        // without a lookup.
        return normalized.equals("localhost")
            || normalized.endsWith(".localhost")
            || normalized.equals("::")
            || normalized.equals("::1")
            || normalized.startsWith("127.")
            || normalized.startsWith("0.");
    }

    /**
     * Returns the trimmed value, so callers get the cleaned text back. A null or all-whitespace
     * value throws IllegalArgumentException with a message such as "uri must not be empty".
     */
    public static String requireNonEmpty(String value, String label) {
        final String checked = value == null ? "" : value.trim();
        if (checked.length() == 0) {
            throw new IllegalArgumentException(label.concat(" must not be empty"));
        }
        return checked;
    }

    /** scaleCount under the name the player's layout uses: scale of size, at most limit. */
    public static int scaleWithin(float scale, int limit, int size) {
        return scaleCount(scale, limit, size);
    }

    /**
     * If any input is zero or negative, it returns baseLimit floored at 0 without scaling.
     * Otherwise it returns round(minimum * runtimeScale) bounded to [1, baseLimit]. With scale
     * 0.5, limit 10 and minimum 3: round(1.5) = 2, which gives 2. With scale 4 the result would be
     * 12, which is capped at 10.
     */
    public static int scaleCount(float runtimeScale, int baseLimit, int minimum) {
        if (baseLimit <= 0 || minimum <= 0 || runtimeScale <= 0f) {
            return Math.max(0, baseLimit);
        }
        int scaledLimit = Math.round(minimum * runtimeScale);
        return Math.min(baseLimit, Math.max(1, scaledLimit));
    }

    /**
     * Reads two bytes as an unsigned 16-bit value. Bytes 2A 00 give 42 little-endian and 10752
     * big-endian.
     */
    public static int readUnsignedShort(byte[] data, int offset, boolean littleEndian) {
        int first = data[offset] & 0xFF;
        int second = data[offset + 1] & 0xFF;
        return littleEndian ? (second << 8) | first : (first << 8) | second;
    }

    /**
     * Several registry entries may share a name, so every entry whose name matches is collected
     * first. An unknown name throws RuntimeException rather than returning false. The result is
     * true if any matching entry is enabled or available.
     */
    public static boolean isFeatureAvailable(String featureName) {
        FeatureDefaults defaultFeatures = FeatureRegistry.defaults;
        Collection allFeatures = Collections.unmodifiableSet(FeatureEntry.all);
        HashSet<Feature> tempSet = new HashSet<>();
        for (Feature feature : (Collection<Feature>) allFeatures) {
            FeatureEntry entry = (FeatureEntry) feature;
            if (entry.name.equals(featureName)) {
                tempSet.add(feature);
            }
        }

        if (tempSet.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(featureName));
        }

        boolean anyEnabled = false;
        for (Feature feature : tempSet) {
            FeatureEntry entry = (FeatureEntry) feature;
            if (entry.isEnabled() || entry.isAvailable()) {
                anyEnabled = true;
                break;
            }
        }
        return anyEnabled;
    }

    /**
     * The message prefix depends only on whether the mapped category is NETWORK. A null error, or
     * one with no message, is reported as "unknown". The code and severity come from the mapped
     * failure unchanged.
     */
    public static PlaybackError buildExoPlaybackError(PlaybackFailure mapped, Throwable error) {
        ErrorCategory category = mapped.category;
        String codePrefix = category == ErrorCategory.NETWORK
            ? "ExoPlayer network failed: "
            : "ExoPlayer playback failed: ";
        String message = codePrefix + (error != null && error.getMessage() != null
            ? error.getMessage()
            : "unknown");
        return new PlaybackError(category, mapped.code, message, error, mapped.severity);
    }

    /**
     * Synchronized on the class, like the installer, so a reader sees the value written during
     * installation.
     */
    public static synchronized String getTlsPatchError() {
        return tlsPatchError;
    }

    // Wraps the default HTTPS socket factory once on API 16-20.
    public static synchronized void installLegacyTlsSocketFactory(int sdkInt) {
        // Outside SDK 16-20 nothing is touched, so tlsPatchAttempted stays false on newer devices.
        // Inside that range, only the first call tries the install.
        if (sdkInt >= 16 && sdkInt <= 20 && !tlsPatchAttempted) {
            tlsPatchAttempted = true;
            try {
                SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory(defaultFactory, 0));
                tlsPatchInstalled = true;
            } catch (RuntimeException e) {
                tlsPatchError = e.getClass().getSimpleName();
            }
        }
    }

    public static synchronized boolean isTlsPatchInstalled() {
        return tlsPatchInstalled;
    }

    public static boolean isHttpUri(Uri uri) {
        if (uri != null) {
            String text = uri.toString();
            if (text != null) {
                String normalized = text.trim().toLowerCase(Locale.ROOT);
                if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only the lowercased, trimmed type before the first ';': "Video/MP4; codecs=avc1"
     * becomes "video/mp4". A null value gives "".
     */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) {
            return "";
        }
        String normalized = mimeType.trim().toLowerCase(Locale.ROOT);
        int separator = normalized.indexOf(';');
        return separator >= 0 ? normalized.substring(0, separator).trim() : normalized;
    }

    /**
     * Cuts at whichever of '?' or '#' comes first: "a.m3u8?x#y" and "a.m3u8#y?x" both give
     * "a.m3u8". The url must not be null.
     */
    public static String stripQueryAndFragment(String url) {
        int end = url.length();
        int queryIdx = url.indexOf('?');
        int fragmentIdx = url.indexOf('#');
        if (queryIdx >= 0) end = Math.min(end, queryIdx);
        if (fragmentIdx >= 0) end = Math.min(end, fragmentIdx);
        return url.substring(0, end);
    }

    /**
     * Compares current with the session's current request by identity, inside the session lock, so
     * the check and the mapping act on the same request. An event for an endpoint that is no
     * longer current gives null and cannot stop the request that replaced it.
     */
    public static RequestRecord mapEventForSession(
        ProjectionSession session,
        ReceiverState errorEvent,
        ReceiverEndpoint current
    ) {
        if (session == null || errorEvent == null) {
            return null;
        }
        synchronized (session) {
            if (current == null || current != session.getCurrentRequest()) {
                return null;
            }
            return mapPlayerEvent(session, errorEvent);
        }
    }

    /**
     * Maps the event phase to a session transition. Phase 17 fails the current request, 15 stops
     * it as completed, and 14 stops it with a reason taken from the title. Phase 1 stops it as
     * CONTROL_LOST. Every other phase gives null and changes nothing.
     */
    public static RequestRecord mapPlayerEvent(ProjectionSession session, ReceiverState errorEvent) {
        if (session == null || errorEvent == null) {
            return null;
        }
        if (errorEvent.phase == 17) {
            return session.failCurrent("PLAYBACK_ERROR", "");
        }
        if (errorEvent.phase == 15) {
            return session.stopPlayback("PLAYBACK_COMPLETED", "播放已自然结束");
        }
        if (errorEvent.phase == 14) {
            // The title is compared without regard to case: "sender_stop" becomes SENDER_STOP, and
            // a null or unknown title becomes RECEIVER_EXIT.
            String rawCaption = errorEvent.title == null ? "" : errorEvent.title.toUpperCase(Locale.ROOT);
            String reason = "SENDER_STOP".equals(rawCaption)
                ? "SENDER_STOP"
                : ("CONTROL_LOST".equals(rawCaption)
                    ? "CONTROL_LOST"
                    : "RECEIVER_EXIT");
            return session.stopPlayback(reason, "");
        }
        if (errorEvent.phase == 1) {
            return session.stopPlayback("CONTROL_LOST", "播放控制已结束");
        }
        return null;
    }

    /**
     * LegacyPlayerUtils.mapPlaybackError chooses the category, code and severity;
     * buildExoPlaybackError adds the prefixed message.
     */
    public static PlaybackError toPlaybackError(Throwable error) {
        return buildExoPlaybackError(
            LegacyPlayerUtils.mapPlaybackError(error),
            error
        );
    }

    /**
     * Reads the key bytes as ASCII text and removes the PEM armor and blank lines with
     * decodePemBody. In the first branch, the decoded key is wrapped in a SubjectPublicKeyInfo
     * SEQUENCE, which holds an algorithm identifier and a BIT STRING, before X.509 decoding. Text
     * matching neither prefix is rejected.
     */
    public static PublicKey parseDevicePublicKey(byte[] publicKeyInfo) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final String publicKeyText = new String(publicKeyInfo, StandardCharsets.US_ASCII).trim();
        byte[] derKey = decodePemBody(publicKeyText);
        if (publicKeyText.startsWith("")) {
            derKey = encodeTlv(0x30, concatBytes(
                encodeTlv(0x30, concatBytes(
                    encodeObjectIdentifier(""),
                    new byte[]{}
                )),
                encodeBitString(derKey)
            ));
        } else if (!publicKeyText.startsWith("")) {
            throw new IllegalArgumentException("unsupported device public key");
        }
        final PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(derKey));
        // Only RSA moduli of 2048 to 8192 bits are accepted: a 2048-bit key passes and a 1024-bit
        // key throws IllegalArgumentException.
        final int bits = ((RSAPublicKey) publicKey).getModulus().bitLength();
        if (bits < 2048 || bits > 8192) {
            throw new IllegalArgumentException("unsupported device RSA key size");
        }
        return publicKey;
    }

    /**
     * Splits on newlines and trims each line, which also removes a trailing carriage return. It
     * drops empty lines and "-----" armor lines, then decodes the joined body with Android Base64.
     * Text that is not valid Base64 makes Base64.decode throw.
     */
    public static byte[] decodePemBody(String publicKeyText) {
        final StringBuilder encoded = new StringBuilder();
        for (String line : publicKeyText.split("\n")) {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("-----")) {
                encoded.append(trimmed);
            }
        }
        return Base64.decode(encoded.toString(), Base64.DEFAULT);
    }

    /**
     * Formats the date in UTC and wraps the ASCII text in tag 0x17, the DER UTCTime type.
     */
    public static byte[] encodeUtcTime(Date date) {
        final DateFormat format = new SimpleDateFormat("", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return encodeTlv(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    // DER-encoded OBJECT IDENTIFIER from its dotted form.
    public static byte[] encodeObjectIdentifier(String oid) {
        final String[] parts = oid.split("\\.");
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int index = 2; index < parts.length; index++) {
            long value = Long.parseLong(parts[index]);
            byte[] temp = new byte[10];
            int length = 0;
            // Each later arc is stored in base 128, low group first in temp. Every group except
            // the last gets the 0x80 continuation bit, and the groups are written back in reverse
            // so the high group comes first: 840 = 6 * 128 + 72 gives 0x86 0x48. Ten bytes of temp
            // hold any long.
            temp[length++] = (byte) (value & 0x7F);
            value >>>= 7;
            while (value > 0) {
                temp[length++] = (byte) ((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            while (length > 0) {
                content.write(temp[--length]);
            }
        }
        return encodeTlv(0x06, content.toByteArray());
    }

    /**
     * Sizes the output in a first pass and copies in a second, keeping argument order. With no
     * arguments the result is an empty array.
     */
    public static byte[] concatBytes(byte[]... values) {
        int length = 0;
        for (byte[] value : values) {
            length += value.length;
        }
        final byte[] output = new byte[length];
        int offset = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, output, offset, value.length);
            offset += value.length;
        }
        return output;
    }

    // DER tag-length-value with a definite length of up to three bytes.
    public static byte[] encodeTlv(int tag, byte[] value) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(value.length + 6);
        output.write(tag);
        int length = value.length;
        // Lengths below 128 use the one-byte short form. Longer lengths write 0x81, 0x82 or 0x83
        // and then one to three big-endian length bytes: 300 bytes gives 82 01 2C.
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each shifted write emits
        // exactly one byte.
        if (length < 0x80) {
            output.write(length);
        } else if (length < 0x100) {
            output.write(0x81);
            output.write(length);
        } else if (length < 0x10000) {
            output.write(0x82);
            output.write(length >>> 8);
            output.write(length);
        } else {
            output.write(0x83);
            output.write(length >>> 16);
            output.write(length >>> 8);
            output.write(length);
        }
        output.write(value, 0, value.length);
        return output.toByteArray();
    }

    /**
     * Builds a DataSpec for a URI parsed from the decimal text of value. It uses HTTP method 1
     * with no body, empty headers, position 0, an unbounded length (-1), no cache key and no
     * flags.
     */
    public static DataSpec createDataSource(int value) {
        int sdkInt = Util.SDK_INT;
        Locale locale = Locale.US;
        Uri uri = Uri.parse("" + value);
        Map<String, String> headers = Collections.emptyMap();
        return new DataSpec(uri, 1, null, headers, 0L, -1L, null, 0);
    }

    /**
     * Counts right shifts until the value reaches zero, which is the position of the highest set
     * bit: 5 (binary 101) gives 3. Zero and negative inputs give 0.
     */
    public static int bitLengthOf(int pattern) {
        int rank = 0;
        while (pattern > 0) {
            rank++;
            pattern >>>= 1;
        }
        return rank;
    }

    /**
     * Each group of handles is looked up again if any member of that group is still null, so a
     * partly filled group is completed. A missing constructor or method throws
     * NoSuchMethodException, and handles assigned before the failure stay set.
     */
    public static void resolveEffectReflection() throws NoSuchMethodException {
        if (scaleRotateBuilderConstructor == null || setRotationDegreesMethod == null || scaleRotateBuildMethod == null) {
            scaleRotateBuilderConstructor = ScaleAndRotateTransformation.Builder.class.getConstructor();
            setRotationDegreesMethod = ScaleAndRotateTransformation.Builder.class.getMethod("setRotationDegrees", float.class);
            scaleRotateBuildMethod = ScaleAndRotateTransformation.Builder.class.getMethod("build");
        }
        if (frameProcessorFactoryBuilderConstructor == null || frameProcessorFactoryBuildMethod == null) {
            frameProcessorFactoryBuilderConstructor = DefaultVideoFrameProcessor.Factory.Builder.class.getConstructor();
            frameProcessorFactoryBuildMethod = DefaultVideoFrameProcessor.Factory.Builder.class.getMethod("build");
        }
    }

    /**
     * The RTCP feedback policy of the passive defaults: like the recovery policy's DISABLED, it
     * sends no PLI, FIR or generic NACK.
     */
    public static RtcpFeedbackPolicy createDefaultRtcpPolicy() {
        return new RtcpFeedbackPolicy(false, false, false, 0, 0, 0L);
    }

    /**
     * The RTCP feedback policy of a low-latency RTSP source (latency mode 2): PLI and FIR key-frame
     * requests, and generic NACKs only over UDP (transport 3 or 4; TCP loses no packets). A NACK
     * covers gaps up to DEFAULT_SEQUENCE_GAP_REQUEST_THRESHOLD packets and is sent twice at most
     * (the first send and the retry halfway to the 200 ms deadline, as RtpReorderingQueue times it).
     * Other latency modes get the passive default.
     */
    public static RtcpFeedbackPolicy buildRtcpPolicy(int latencyMode, int transportMode) {
        if (latencyMode != 2) {
            return createDefaultRtcpPolicy();
        }
        boolean udp = transportMode == 3 || transportMode == 4;
        return new RtcpFeedbackPolicy(true, true, udp,
                udp ? RtcpFeedbackPolicy.DEFAULT_SEQUENCE_GAP_REQUEST_THRESHOLD : 0, udp ? 2 : 0, udp ? 200L : 0L);
    }

    /**
     * The RTSP transport of a source (1 player default, 2 TCP, 3 UDP, 4 UDP then TCP): in latency
     * mode 2 the transport preference, kept within 1-4; any other latency mode uses the default.
     */
    public static int clampTrackType(int latencyMode, int transportPreference) {
        if (latencyMode != 2) {
            return 1;
        }
        return Math.max(1, Math.min(4, transportPreference));
    }

    /** The transport configureRtspSource picks for this protocol and transport strategy (0 counts as 1 for both). */
    public static int resolveTransportMode(int protocol, int sourceKind) {
        return clampTrackType(protocol == 0 ? 1 : protocol, sourceKind == 0 ? 1 : sourceKind);
    }

    /**
     * RTSP first-packet timeout: the longest the buffer policy may queue, at least 1500 ms for
     * protocol 2 and at least the 10000 ms transport-ready timeout for the others.
     */
    public static long retryDelayMs(int protocol, BufferPolicy policy) {
        long bufferMs = policy == null ? 0L : policy.maxBufferMs;
        return Math.max(protocol == 2 ? 1500L : 10000L, bufferMs);
    }

    /** A mirror (live sender) session: protocol 2 with a buffer policy derived from a live transport plan (mode 2). */
    public static boolean isMirrorSession(int protocol, BufferPolicy policy) {
        return protocol == 2 && policy != null && policy.mode == 2;
    }

    /**
     * A media-period catch-up runs for its backlog in milliseconds, kept within the catch-up window
     * of ClockSync (800 to 2000 ms of backlog): at 1.08x it removes 80 ms per 1000 ms of it.
     */
    public static long clampConnectTimeout(long backlogMs) {
        // Worked values: a 500 ms backlog gives 800, 1500 gives 1500, and 5000 gives 2000.
        return Math.max(800L, Math.min(2000L, backlogMs));
    }

    /**
     * Same bounds as clampConnectTimeout; both names return the identical value.
     */
    public static long catchupDurationMs(long backlogMs) {
        return clampConnectTimeout(backlogMs);
    }

    /**
     * Progressive MP4 (a .mp4 URI or video/mp4) on Android 4.x (SDK 20 or older, the same bound as
     * the legacy TLS patch) with a known device: the player is built with its legacy MP4 settings.
     */
    public static boolean isLegacyMp4Workaround(PlaybackRequest request, int sdkInt, String manufacturer, String device) {
        if (request == null || request.source == null || request.source.source == null || sdkInt > 20
                || manufacturer == null || device == null) {
            return false;
        }
        MediaSource2 spec = request.source.source;
        String uri = spec.uri == null ? "" : spec.uri.trim().toLowerCase(Locale.ROOT);
        return uri.contains(".mp4") || "video/mp4".equalsIgnoreCase(spec.mimeType == null ? "" : spec.mimeType.trim());
    }

    /**
     * Applies passive defaults to an RTSP factory builder by probing optional methods through
     * reflection: null diagnostics and feedback listeners, the default RTCP policy, a DISABLED
     * recovery policy, and packet diagnostics off. Each step fails independently and is recorded
     * as false in PassiveDefaultsResult, never thrown. Methods are looked up on
     * RtspMediaSource.Factory, so builder must be an instance of it for any call to succeed.
     */
    public static PassiveDefaultsResult configureRtspSource(Object builder) {
        Object recoveryPolicy = null;
        Object reportPolicy = null;
        // Catching Throwable covers a missing RtcpFeedbackPolicy class at runtime. reportPolicy
        // then stays null, and tryInvokeSetter returns false for it.
        try {
            reportPolicy = createDefaultRtcpPolicy();
        } catch (Throwable ignored) {
        }

        String[] recoveryClasses = {
            "com.google.android.exoplayer2.source.rtsp.RtpRecoveryPolicy",
            "com.google.android.exoplayer2.source.rtsp.RtspRecoveryPolicy",
            "com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy"
        };
        // The array order sets the preference: the first class found with a static DISABLED field
        // supplies the recovery policy.
        for (String recoveryClass : recoveryClasses) {
            Object candidate = null;
            try {
                candidate = Class.forName(recoveryClass).getField("DISABLED").get(null);
            } catch (Throwable ignored) {
            }
            if (candidate != null) {
                recoveryPolicy = candidate;
                break;
            }
        }

        boolean hasDiagnostics = tryInvokeOptional(
            builder,
            "setRtspDiagnosticsListener",
            "com.google.android.exoplayer2.source.rtsp.RtspDiagnosticsListener");
        boolean hasFeedback = tryInvokeOptional(
            builder,
            "setRtspFeedbackListener",
            "com.google.android.exoplayer2.source.rtsp.RtspFeedbackListener");
        boolean hasReportingPolicy = tryInvokeSetter(builder, reportPolicy, "setRtcpFeedbackPolicy");
        // Stops at the first setter name that accepts the policy. A null recoveryPolicy makes all
        // three calls return false.
        boolean hasRecoveryPolicy = tryInvokeSetter(builder, recoveryPolicy, "setRtpRecoveryPolicy")
            || tryInvokeSetter(builder, recoveryPolicy, "setRtspRecoveryPolicy")
            || tryInvokeSetter(builder, recoveryPolicy, "setRtspBacklogRecoveryPolicy");
        boolean hasPacketDiagnostics = false;
        // Looked up with an exact boolean parameter; a missing method or a failed call leaves
        // hasPacketDiagnostics false.
        try {
            RtspMediaSource.Factory.class
                .getMethod("setRtspPacketDiagnosticsEnabled", boolean.class)
                .invoke(builder, Boolean.FALSE);
            hasPacketDiagnostics = true;
        } catch (Throwable ignored) {
        }

        return new PassiveDefaultsResult(
            hasDiagnostics,
            hasFeedback,
            hasReportingPolicy,
            hasRecoveryPolicy,
            hasPacketDiagnostics);
    }

    /**
     * Checks run in a fixed order, and the first failure throws IllegalArgumentException with its
     * own message. The capability id must equal "runtime.media.v1" exactly, and the trimmed uri
     * may be at most 4096 characters. metadataJson must be non-null and at most 65536 characters.
     */
    public static void validateRuntimeMediaRequest(
        RequestContext request,
        String presentationId,
        long presentationRevision,
        String mediaKind,
        String uri,
        String metadataJson
    ) {
        if (!"runtime.media.v1".equals(request.capabilityId)) {
            throw new IllegalArgumentException("runtime media capability does not match");
        }
        requireNonEmpty(request.businessSessionId, "businessSessionId");
        requireNonEmpty(presentationId, "presentationId");
        if (presentationRevision <= 0L) {
            throw new IllegalArgumentException("presentationRevision must be positive");
        }
        if (request.receiverGeneration <= 0L) {
            throw new IllegalArgumentException("receiverGeneration must be positive");
        }
        if (!isMediaKind(mediaKind)) {
            throw new IllegalArgumentException("mediaKind must be image, audio, or video");
        }
        final String srcCopy = requireNonEmpty(uri, "uri");
        if (srcCopy.length() > 4096) {
            throw new IllegalArgumentException("uri exceeds runtime media limit");
        }
        if (metadataJson.length() > 65536) {
            throw new IllegalArgumentException("metadata exceeds runtime media limit");
        }
    }

    /**
     * The value is trimmed, but the comparison is case-sensitive: " video " passes and "Video"
     * does not. null gives false.
     */
    public static boolean isMediaKind(String value) {
        final String kind = value == null ? "" : value.trim();
        return "image".equals(kind) || "audio".equals(kind) || "video".equals(kind);
    }

    public static boolean isLegacyFormatCode(int code) {
        return code == 2 || code == 4;
    }

    /** Whether a player UI state is the ended state (9), the one the center action offers replay in. */
    public static boolean isEnded(int state) {
        return state == 9;
    }

    /**
     * Matches the trimmed state exactly and with case. The accepted set includes failure and end
     * states such as renderFailed, stopped and disconnected, alongside the in-progress ones. Any
     * other value, including null, gives false.
     */
    public static boolean isActiveReceiverState(String state) {
        final String validatedState = state == null ? "" : state.trim();
        return "pending".equals(validatedState)
            || "waitingForUi".equals(validatedState)
            || "assetPulling".equals(validatedState)
            || "decoding".equals(validatedState)
            || "playerPreparing".equals(validatedState)
            || "receiverRendered".equals(validatedState)
            || "firstFrameConfirmed".equals(validatedState)
            || "renderFailed".equals(validatedState)
            || "stopped".equals(validatedState)
            || "disconnected".equals(validatedState);
    }

    /**
     * Uses one elapsedRealtime timestamp for the whole loop. It counts the indexes below
     * original.m() for which original.h(index, now) is true, then passes that count and m() into
     * TrackStatus with the fixed values 1, 0 and 1.
     */
    public static TrackStatus buildTrackStatus(ExoTrackSelection original) {
        final long now = SystemClock.elapsedRealtime();
        final int group = original.m();
        int blacklisted = 0;
        for (int index = 0; index < group; index++) {
            if (original.h(index, now)) {
                blacklisted++;
            }
        }
        return new TrackStatus(1, 0, group, blacklisted, 1);
    }

    /**
     * Scans the public methods of RtspMediaSource.Factory for a one-parameter method with this
     * name whose parameter type accepts the argument's runtime class. It invokes the first match
     * on target. A null argument returns false before any lookup. If the call throws, it returns
     * false without trying other overloads.
     */
    public static boolean tryInvokeSetter(Object target, Object argument, String methodName) {
        if (argument == null) return false;
        for (Method method : RtspMediaSource.Factory.class.getMethods()) {
            final Class<?>[] parameters = method.getParameterTypes();
            if (methodName.equals(method.getName())
                && parameters.length == 1
                && parameters[0].isAssignableFrom(argument.getClass())) {
                try {
                    method.invoke(target, argument);
                    return true;
                } catch (Throwable ignored) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Loads the parameter type by name, finds the exact method and calls it with a null argument.
     * The Object array wrapper makes reflection pass one null argument instead of treating null as
     * the argument array. A missing class or method, or a failed call, gives false.
     */
    public static boolean tryInvokeOptional(Object target, String methodName, String parameterTypeName) {
        try {
            Class<?> expectedType = Class.forName(parameterTypeName);
            Method method = RtspMediaSource.Factory.class.getMethod(methodName, expectedType);
            method.invoke(target, new Object[]{null});
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The message is formatted only when condition is false, so the passing case does no string
     * work.
     */
    public static void checkArgumentLong(long d, String templateLong, boolean condition) {
        if (!condition) {
            String message = LegacyPlayerUtils.formatTemplate(templateLong, d);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A negative lastRunningUptimeMs means no time has been recorded and always gives false.
     * Otherwise more than 250 ms must have passed: last 1000 with now 1250 gives false, and now
     * 1251 gives true.
     */
    public static boolean isTimeAdvanced(long lastRunningUptimeMs, long nowUptimeMs) {
        return lastRunningUptimeMs >= 0L && nowUptimeMs > lastRunningUptimeMs + 250L;
    }

    /**
     * Accepts only http or https URLs of 1 to 8192 characters. The URL needs a host, no user info,
     * and no trailing dot on the host. The host must fail isLocalHost and pass isPublicAddress,
     * and the port must be neither 0 nor 65536 or more. An absent port is -1 and passes. Any parse
     * exception leaves the result false.
     */
    public static boolean isAllowedRemoteUrl(String url) {
        boolean allowed = false;
        if (url != null && url.length() != 0 && url.length() <= 8192) {
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && !uri.getHost().endsWith(".")
                    && !isLocalHost(uri.getHost())
                    && isPublicAddress(uri.getHost())
                    && uri.getPort() != 0
                    && uri.getPort() < 65536) {
                    allowed = true;
                }
            } catch (Exception ignored) {
            }
        }
        return allowed;
    }

    /**
     * Hosts containing ':' are IPv6 literals and pass here; isLocalHost has already screened them.
     * Splitting with limit -1 keeps empty tokens, so "1..2.3" yields four tokens, one of them
     * empty.
     */
    public static boolean isPublicAddress(String host) {
        if (host.indexOf(':') >= 0) return true;
        String[] tokens = host.toLowerCase(Locale.ROOT).split("\\.", -1);
        boolean isIpv4 = true;
        for (String token : tokens) {
            isIpv4 &= token.matches("");
        }
        // A host whose tokens do not all pass the per-token test is treated as a name and allowed.
        // Only IPv4-shaped hosts go on to the numeric checks.
        if (!isIpv4) {
            return true;
        }
        if (tokens.length != 4) {
            return false;
        }
        for (String token : tokens) {
            if (!token.matches("") || Integer.parseInt(token) > 255) {
                return false;
            }
        }
        return !(Integer.parseInt(tokens[0]) <= 0 || Integer.parseInt(tokens[0]) >= 224 || tokens[0].equals("127"));
    }

    public static boolean isTerminalCode(int code) {
        return code == 9 || code == 2 || code == 3 || code == 4;
    }

    /**
     * onTimeout acts as a lower bound and 1073741823 (2^30 - 1) as the upper bound. A lower bound
     * above the upper one throws. With runtimeState 5 and onTimeout 10 the result is 10.
     */
    public static int clampToLimit(int runtimeState, int onTimeout) {
        if (onTimeout > 1073741823) {
            String message = LegacyPlayerUtils.formatTemplate(
                "min (%s) must be less than or equal to max (%s)", onTimeout, 1073741823);
            throw new IllegalArgumentException(message);
        }
        return Math.min(Math.max(runtimeState, onTimeout), 1073741823);
    }

    /**
     * Classifies a source by its trimmed, lowercased URI and normalized MIME type, testing in
     * order. A URI prefix test gives 1. Otherwise, a path suffix test on the URI with query and
     * fragment stripped, an mpegurl MIME, or a second MIME substring gives 2. Otherwise, an http
     * or https URI whose MIME is video/mp2t or matches a second literal gives 3. Everything else
     * gives 4.
     */
    public static int classifyContentType(MediaSource2 source) {
        String rawUrl;
        String url;
        if (source != null && (rawUrl = source.uri) != null) {
            url = rawUrl.trim().toLowerCase(Locale.ROOT);
        } else {
            url = "";
        }
        if (url.startsWith("")) {
            return 1;
        }
        String mimeType = normalizeMimeType(source == null ? null : source.mimeType);
        if (!stripQueryAndFragment(url).endsWith("") && !mimeType.contains("mpegurl") && !mimeType.contains("")) {
            if (!url.startsWith("http://") && !url.startsWith("https://")
                || !"video/mp2t".equals(mimeType) && !"".equals(mimeType)) {
                return 4;
            }
            return 3;
        }
        return 2;
    }

    /**
     * Only class 3 sources whose host ReceiverSupport.classifyUrlHost rates 2 get a live mode. A
     * duration that is not positive gives 2 and a known duration gives 3; all other sources get 1.
     * A class 3 result requires an http or https URI, so value is non-null when durationMs is
     * read.
     */
    public static int resolveLiveTransportMode(MediaSource2 value) {
        if (classifyContentType(value) != 3 || ReceiverSupport.classifyUrlHost(value == null ? null : value.uri) != 2) {
            return 1;
        }
        return value.durationMs <= 0L ? 2 : 3;
    }

    public static PlaybackError startupTimeoutError(
        int lastTransitionCode,
        IllegalStateException base
    ) {
        // A code of 0 counts as 1 before ranking.
        final int lastState = lastTransitionCode == 0 ? 1 : lastTransitionCode;
        // Picks the failure stage by how far the last transition ranks in AirPlayStatusCodes:
        // below 4 is network, below 6 format, below 7 decoder, and anything later is video output.
        // Every branch uses severity 1 and keeps base as the cause.
        if (AirPlayStatusCodes.rankOf(lastState) < 4) {
            return new PlaybackError(
                ErrorCategory.NETWORK,
                "LEGACY_EXO_NETWORK_FAILED",
                "MPEG-TS source did not deliver media data before startup timeout.",
                base,
                1);
        }
        if (AirPlayStatusCodes.rankOf(lastState) < 6) {
            return new PlaybackError(
                ErrorCategory.FORMAT_UNSUPPORTED,
                "LEGACY_EXO_PARSING_UNSUPPORTED",
                "MPEG-TS data did not expose a supported video format before startup timeout.",
                base,
                1);
        }
        if (AirPlayStatusCodes.rankOf(lastState) < 7) {
            return new PlaybackError(
                ErrorCategory.DECODE,
                "LEGACY_EXO_DECODER_INIT_FAILED",
                "MPEG-TS video format could not initialize a decoder before startup timeout.",
                base,
                1);
        }
        return new PlaybackError(
            ErrorCategory.ROUTE_UNAVAILABLE,
            "LEGACY_EXO_VIDEO_OUTPUT_FAILED",
            "MPEG-TS decoder produced no visible frame before startup timeout.",
            base,
            1);
    }

    /**
     * The stage becomes the error code and the route is placed inside the message, giving "System
     * MediaPlayer <route> failed.".
     */
    public static PlaybackError buildSystemPlayerError(
        String stage,
        String route,
        Throwable error
    ) {
        return new PlaybackError(
            ErrorCategory.PLAYER_INTERNAL,
            stage,
            ReceiverConstants.concatThree("System MediaPlayer ", route, " failed."),
            error,
            1);
    }

    public static PlaybackError buildCommandError(String command, Throwable error) {
        return new PlaybackError(
            ErrorCategory.PLAYER_INTERNAL,
            "LEGACY_EXO_COMMAND_FAILED",
            "ExoPlayer command failed: ".concat(command),
            error,
            1);
    }

    /**
     * Consumes seven bytes: the packet type and the six letters of "vorbis". The && chain stops at
     * the first mismatch, so on failure the read position is left partway through the header.
     */
    public static boolean checkVorbisHeader(
        int packetType,
        ByteHolder ktxParser,
        boolean program
    ) throws ParserException {
        // When program is true, each failed check returns false; when it is false, each failure
        // throws ParserException.
        if (ktxParser.bytesLeft() < 7) {
            if (program) {
                return false;
            }
            throw ParserException.a("too short header: " + ktxParser.bytesLeft(), null);
        }
        if (ktxParser.readUnsignedByte() != packetType) {
            if (program) {
                return false;
            }
            throw ParserException.a("expected header type " + Integer.toHexString(packetType), null);
        }
        if (ktxParser.readUnsignedByte() == 118
            && ktxParser.readUnsignedByte() == 111
            && ktxParser.readUnsignedByte() == 114
            && ktxParser.readUnsignedByte() == 98
            && ktxParser.readUnsignedByte() == 105
            && ktxParser.readUnsignedByte() == 115) {
            return true;
        }
        if (program) {
            return false;
        }
        throw ParserException.a("expected characters 'vorbis'", null);
    }

    /**
     * Reads in order: an optional header check for type 3, the vendor string (read and discarded),
     * the comment count, each length-prefixed comment, and an optional framing byte whose low bit
     * must be 1.
     */
    public static CommentHeader readVorbisCommentHeader(
        ByteHolder data,
        boolean hasHeader,
        boolean hasFramingBit
    ) throws ParserException {
        if (hasHeader) {
            checkVorbisHeader(3, data, false);
        }
        data.readString(readVorbisLength(data), StandardCharsets.UTF_8);
        long commentCount = data.readLittleEndianUnsignedInt();
        // Every comment needs at least its four-byte length field, so the count may not exceed
        // bytesLeft / 4. With 20 bytes left, at most 5 comments are allowed, and a larger count
        // throws before the array is sized.
        if (commentCount > data.bytesLeft() / 4) {
            throw ParserException.a("invalid comment count: " + commentCount, null);
        }
        String[] comments = new String[(int) commentCount];
        for (int i = 0; i < commentCount; i++) {
            comments[i] = data.readString(readVorbisLength(data), StandardCharsets.UTF_8);
        }
        if (hasFramingBit && (data.readUnsignedByte() & 1) == 0) {
            throw ParserException.a("framing bit expected to be set", null);
        }
        return new CommentHeader(comments);
    }

    /**
     * Rejects a length larger than the remaining bytes, so readString cannot run past the data.
     * Since bytesLeft is an int, the cast to int cannot overflow.
     */
    private static int readVorbisLength(ByteHolder data) throws ParserException {
        long length = data.readLittleEndianUnsignedInt();
        if (length > data.bytesLeft()) {
            throw ParserException.a("invalid string length: " + length, null);
        }
        return (int) length;
    }

    /**
     * Splits each comment at its first '=' only, so values may contain '=': "TITLE=a=b" gives key
     * TITLE and value "a=b". Comments without '=' and pictures that fail to parse are logged and
     * skipped. The result is null when no entry survives.
     */
    public static Metadata parseVorbisComments(List<String> comments) {
        List entries = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++) {
            String comment = comments.get(i);
            int sdkInt = Util.SDK_INT;
            String[] keyAndValue = comment.split("=", 2);
            if (keyAndValue.length != 2) {
                Assertions.logMessage("VorbisUtil", "Failed to parse Vorbis comment: ".concat(comment));
            } else if (keyAndValue[0].equals("METADATA_BLOCK_PICTURE")) {
                try {
                    byte[] decoded = Base64.decode(keyAndValue[1], Base64.DEFAULT);
                    entries.add(PictureBlockParser.parse(new ByteHolder(decoded)));
                } catch (RuntimeException e) {
                    Assertions.logFailure("VorbisUtil", "Failed to parse vorbis picture", e);
                }
            } else {
                entries.add(new AcceptTask(keyAndValue[0], keyAndValue[1]));
            }
        }
        return entries.isEmpty() ? null : new Metadata(entries);
    }

    /**
     * Returns the message rather than throwing. A negative index is reported first. A negative
     * size throws IllegalArgumentException. Otherwise the message says the index exceeds size.
     */
    public static String badElementIndexMessage(
        int index,
        int size,
        String desc
    ) {
        if (index < 0) {
            return LegacyPlayerUtils.formatTemplate("%s (%s) must not be negative", desc, index);
        }
        if (size < 0) {
            throw new IllegalArgumentException(new StringBuilder(26)
                    .append("negative size: ").append(size).toString());
        }
        return LegacyPlayerUtils.formatTemplate("%s (%s) must not be greater than size (%s)", desc, index, size);
    }

    /**
     * Casts, then compares the cast back to the original: 2147483648 becomes -2147483648, which
     * differs, so it throws "Out of range: 2147483648".
     */
    public static int toIntExact(long duration) {
        final int audioUs = (int) duration;
        checkArgumentLong(duration, "Out of range: %s", audioUs == duration);
        return audioUs;
    }

    /**
     * Saturates instead of wrapping: 3000000000 gives 2147483647 and -3000000000 gives
     * -2147483648.
     */
    public static int clampToInt(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    /**
     * Builds a DER X.509 v3 certificate for the given RSA public key, signed with the supplied
     * private key. The subject common name is dns and the issuer common name is a fixed string.
     * The certificate flag adds a second extension. The result is the encoded Certificate: the
     * signed TBSCertificate, the algorithm identifier and the signature BIT STRING.
     */
    public static byte[] buildSelfSignedCertificate(
        RSAPublicKey runtimeState,
        PrivateKey key,
        String dns,
        boolean ip,
        boolean certificate
    ) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        final byte[] subject = encodeTlv(0x30, concatBytes(
            encodeTlv(0x31, concatBytes(
                encodeTlv(0x30, concatBytes(
                    encodeObjectIdentifier("2.5.4.3"),
                    encodeTlv(0x0c, dns.getBytes(StandardCharsets.UTF_8))
                ))
            ))
        ));
        final byte[] issuer = encodeTlv(0x30, concatBytes(
            encodeTlv(0x31, concatBytes(
                encodeTlv(0x30, concatBytes(
                    encodeObjectIdentifier("2.5.4.3"),
                    encodeTlv(0x0c, "acme-usb-root".getBytes(StandardCharsets.UTF_8))
                ))
            ))
        ));

        // The same AlgorithmIdentifier bytes go inside the TBSCertificate and after it, as X.509
        // requires the two to match.
        final byte[] algorithm = encodeTlv(0x30, concatBytes(
            encodeObjectIdentifier(""),
            new byte[]{}
        ));
        final Date now = new Date();
        // Valid from one hour before now to 3650 days after, so a peer whose clock runs slightly
        // behind still sees it as current.
        final byte[] validity = encodeTlv(0x30, concatBytes(
            encodeUtcTime(new Date(now.getTime() - 60L * 60L * 1000L)),
            encodeUtcTime(new Date(now.getTime() + 3650L * 24L * 60L * 60L * 1000L))
        ));

        // SubjectPublicKeyInfo wraps a SEQUENCE of two INTEGERs, the modulus and the exponent, in
        // a BIT STRING. BigInteger.toByteArray adds a leading zero byte when the top bit is set,
        // which keeps each INTEGER positive.
        final byte[] publicKeyInfo = encodeTlv(0x30, concatBytes(
            encodeTlv(0x30, concatBytes(
                encodeObjectIdentifier(""),
                new byte[]{}
            )),
            encodeBitString(encodeTlv(0x30, concatBytes(
                encodeTlv(0x02, runtimeState.getModulus().toByteArray()),
                encodeTlv(0x02, runtimeState.getPublicExponent().toByteArray())
            )))
        ));

        // Explicit [0] tag around INTEGER 2, which marks the certificate as version 3.
        final byte[] version = encodeTlv(0xa0, encodeTlv(0x02, BigInteger.valueOf(2).toByteArray()));
        // The serial is the current time in milliseconds, so certificates built within the same
        // millisecond share a serial.
        final byte[] serial = encodeTlv(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray());
        // Each extension is a SEQUENCE of an OID, BOOLEAN TRUE (01 01 FF) marking it critical, and
        // an OCTET STRING value; ip selects which value bytes are used.
        final byte[] caExtension = encodeTlv(0x30, concatBytes(
            encodeObjectIdentifier(""),
            new byte[]{(byte) 0x01, 0x01, (byte) 0xff},
            encodeTlv(0x04, ip ? new byte[]{} : new byte[]{})
        ));
        // Extensions sit under an explicit [3] tag. With certificate false only the first
        // extension is present; with true a second critical extension follows it.
        final byte[] extensions = encodeTlv(0xa3, !certificate
            ? encodeTlv(0x30, concatBytes(caExtension))
            : encodeTlv(0x30, concatBytes(caExtension, encodeTlv(0x30, concatBytes(
                encodeObjectIdentifier(""),
                new byte[]{(byte) 0x01, 0x01, (byte) 0xff},
                encodeTlv(0x04, new byte[]{})
            )))));
        // The TBSCertificate fields must appear in this order: version, serial, signature
        // algorithm, issuer, validity, subject, key info and extensions.
        final byte[] tbsCertificate = encodeTlv(0x30, concatBytes(
            version,
            serial,
            algorithm,
            issuer,
            validity,
            subject,
            publicKeyInfo,
            extensions
        ));
        final Signature signature = Signature.getInstance("");
        signature.initSign(key);
        signature.update(tbsCertificate);
        final byte[] signatureBytes = signature.sign();

        return encodeTlv(0x30, concatBytes(
            tbsCertificate,
            algorithm,
            encodeBitString(signatureBytes)
        ));
    }

    /**
     * Reads a chunk header through BackoffState.readAtomHeader, whose retryCount holds the chunk
     * id; only two ids are accepted. After runtimeState.R fills the first four bytes of
     * scratchData, the position is reset to 0 so readInt reads the form type from those bytes. A
     * mismatching form type is logged and gives false.
     */
    public static boolean sniffWav(ExtractorInput runtimeState) throws IOException {
        final ByteHolder scratchData = new ByteHolder(8);
        final BackoffState header = BackoffState.readAtomHeader(runtimeState, scratchData);
        final int chunkId = header.retryCount;
        if (chunkId != 1380533830 && chunkId != 1380333108) {
            return false;
        }
        runtimeState.R(scratchData.data, 0, 4);
        scratchData.setPosition(0);
        final int formType = scratchData.readInt();
        if (formType != 1463899717) {
            Assertions.logWarning("WavHeaderReader", "Unsupported form type: " + formType);
            return false;
        }
        return true;
    }

    // Returns the offset of the next 00 00 01 or 00 00 00 01 start code, or -1.
    public static int findStartCode(int from, byte[] data) {
        // A negative start is clamped to 0. The loop stops once fewer than four bytes remain from
        // position, so a three-byte start code filling the final three bytes is not reported. For
        // data 00 00 01 65 searched from 0, the result is 0.
        int position = Math.max(0, from);
        while (true) {
            int fourth = position + 3;
            if (fourth >= data.length) {
                return -1;
            }
            if (data[position] == 0 && data[position + 1] == 0) {
                byte third = data[position + 2];
                if (third == 1) {
                    return position;
                }
                if (third == 0 && data[fourth] == 1) {
                    return position;
                }
            }
            position++;
        }
    }

    /**
     * Walks the Annex B NAL units and keeps the latest SPS (type 7) and PPS (type 8). It stops at
     * the first slice (types 1 to 5) once both are present. Each payload excludes its start code
     * and runs to the next start code. If either parameter set is missing, it returns null.
     * Otherwise it returns both arrays with the size decoded from the SPS, or Resolution.empty()
     * when decoding fails.
     */
    public static PlaybackAdapter parseAvcConfig(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }

        int searchOffset = 0;
        byte[] spsTmp = null;
        byte[] ppsTmp = null;

        int startCodePos = findStartCode(searchOffset, data);
        while (startCodePos >= 0) {
            // A 1 at offset 2 means the three-byte form 00 00 01; anything else means
            // findStartCode matched 00 00 00 01.
            int startCodeLength = (data[startCodePos + 2] == 0x01) ? 3 : 4;
            int payloadOffset = startCodePos + startCodeLength;
            if (payloadOffset >= data.length) {
                break;
            }

            // The NAL type is the low five bits of the first payload byte: 0x67 gives 7 (SPS),
            // 0x68 gives 8 (PPS), and 0x65 gives 5 (IDR slice).
            int nalType = data[payloadOffset] & 0x1F;
            if (nalType >= 1 && nalType <= 5 && spsTmp != null && ppsTmp != null) {
                break;
            }

            // Searching from payloadOffset keeps the current start code from being found again.
            int nextStartCodePos = findStartCode(payloadOffset, data);
            int payloadEnd = nextStartCodePos < 0 ? data.length : nextStartCodePos;
            if (nalType == 7) {
                spsTmp = Arrays.copyOfRange(data, payloadOffset, payloadEnd);
            } else if (nalType == 8) {
                ppsTmp = Arrays.copyOfRange(data, payloadOffset, payloadEnd);
            }
            startCodePos = nextStartCodePos;
        }

        if (spsTmp == null || ppsTmp == null) {
            return null;
        }

        Resolution dimensions;
        // An SPS shorter than four bytes cannot hold the profile, constraint, level and id fields,
        // so no size is decoded.
        if (spsTmp.length < 4) {
            dimensions = Resolution.empty();
        } else {
            try {
                // Drop the NAL header byte and the emulation prevention bytes (00 00 03).
                byte[] escaped = Arrays.copyOfRange(spsTmp, 1, spsTmp.length);
                byte[] unescaped = new byte[escaped.length];
                int unescapedLength = 0;
                for (int i = 0; i < escaped.length; i++) {
                    if (i + 2 < escaped.length && escaped[i] == 0 && escaped[i + 1] == 0 && escaped[i + 2] == 3) {
                        unescaped[unescapedLength++] = 0;
                        unescaped[unescapedLength++] = 0;
                        i += 2;
                    } else {
                        unescaped[unescapedLength++] = escaped[i];
                    }
                }
                BitReader reader = new BitReader(Arrays.copyOf(unescaped, unescapedLength));
                // Reads profile_idc and discards the constraint flags, level_idc and
                // seq_parameter_set_id.
                int profileIdc = reader.readBits(8);
                reader.readBits(8);
                reader.readBits(8);
                reader.readUnsignedExpGolomb();
                int chromaFormatIdc;
                // These profiles carry chroma_format_idc, the luma and chroma bit depths, the
                // transform bypass flag and the scaling matrix flag. All other profiles imply
                // 4:2:0, recorded as 1.
                if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                    || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                    || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
                    || profileIdc == 135) {
                    chromaFormatIdc = reader.readUnsignedExpGolomb();
                    if (chromaFormatIdc == 3) {
                        reader.readBits(1);
                    }
                    reader.readUnsignedExpGolomb();
                    reader.readUnsignedExpGolomb();
                    reader.readBits(1);
                    if (reader.readBits(1) == 1) {
                        // Skip the scaling lists.
                        int listCount = chromaFormatIdc == 3 ? 12 : 8;
                        for (int list = 0; list < listCount; list++) {
                            if (reader.readBits(1) == 1) {
                                int listSize = list < 6 ? 16 : 64;
                                int nextScale = 8;
                                int lastScale = 8;
                                for (int j = 0; j < listSize; j++) {
                                    if (nextScale != 0) {
                                        nextScale = (reader.readSignedExpGolomb() + lastScale + 256) % 256;
                                    }
                                    if (nextScale != 0) {
                                        lastScale = nextScale;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    chromaFormatIdc = 1;
                }
                // Skips log2_max_frame_num and, by pic_order_cnt_type, the fields of types 0 and
                // 1; type 2 has none.
                reader.readUnsignedExpGolomb();
                int picOrderCountType = reader.readUnsignedExpGolomb();
                if (picOrderCountType == 0) {
                    reader.readUnsignedExpGolomb();
                } else if (picOrderCountType == 1) {
                    reader.readBits(1);
                    reader.readSignedExpGolomb();
                    reader.readSignedExpGolomb();
                    int cycleLength = reader.readUnsignedExpGolomb();
                    for (int j = 0; j < cycleLength; j++) {
                        reader.readSignedExpGolomb();
                    }
                }
                // Skips max_num_ref_frames and the gaps-in-frame-num flag before the picture size.
                reader.readUnsignedExpGolomb();
                reader.readBits(1);
                // Both sizes are coded minus one: width in 16-pixel macroblocks and height in map
                // units.
                int widthInMbs = reader.readUnsignedExpGolomb() + 1;
                int heightInMapUnits = reader.readUnsignedExpGolomb() + 1;
                // When frame_mbs_only is 0 the map units are field pairs, so each covers 32 rows,
                // and the adaptive frame/field flag follows.
                boolean frameMbsOnly = reader.readBits(1) == 1;
                if (!frameMbsOnly) {
                    reader.readBits(1);
                }
                // Skips direct_8x8_inference; the next bit is the frame cropping flag.
                reader.readBits(1);
                int cropLeft;
                int cropRight;
                int cropTop;
                int cropBottom;
                if (reader.readBits(1) == 1) {
                    cropLeft = reader.readUnsignedExpGolomb();
                    cropRight = reader.readUnsignedExpGolomb();
                    cropTop = reader.readUnsignedExpGolomb();
                    cropBottom = reader.readUnsignedExpGolomb();
                } else {
                    cropLeft = 0;
                    cropRight = 0;
                    cropTop = 0;
                    cropBottom = 0;
                }
                // Crop offsets are in chroma units. For 1920x1080 4:2:0 progressive: widthInMbs
                // 120 gives 1920, and 68 map units give 1088. A crop bottom of 4 times a cropUnitY
                // of 2 removes 8 rows, giving 1080.
                int cropUnitX = chromaFormatIdc == 0 ? 1 : 2;
                int cropUnitY;
                if (chromaFormatIdc == 1) {
                    cropUnitY = frameMbsOnly ? 2 : 4;
                } else {
                    cropUnitY = frameMbsOnly ? 1 : 2;
                }
                int width = widthInMbs * 16 - (cropLeft + cropRight) * cropUnitX;
                int height = heightInMapUnits * (frameMbsOnly ? 16 : 32) - (cropTop + cropBottom) * cropUnitY;
                dimensions = width > 0 && height > 0 ? new Resolution(width, height) : Resolution.empty();
            } catch (RuntimeException e) {
                dimensions = Resolution.empty();
            }
        }
        return new PlaybackAdapter(spsTmp, ppsTmp, dimensions);
    }

    // Scans JPEG markers for an APP1 Exif segment and returns its orientation tag (1 when absent).
    public static int readJpegOrientation(InputStream stream) throws IOException {
        // Wraps the stream in a BufferedInputStream unless it already is one, and never closes it.
        // Scanning is limited to the first 1048576 bytes, counted in position. The result is 1 for
        // non-JPEG input, end of stream, start of scan (218), end of image (217), a bad segment
        // length, or no usable tag.
        InputStream input = stream;
        if (stream == null) {
            return 1;
        }
        if (!(stream instanceof BufferedInputStream)) {
            input = new BufferedInputStream(stream);
        }
        // The stream must begin with the JPEG start-of-image bytes FF D8; otherwise the result is
        // 1.
        if (input.read() == 255 && input.read() == 216) {
            int position = 2;
            while (position < 1048576) {
                int value = input.read();
                position++;
                if (value < 0) {
                    return 1;
                }
                if (value != 255) {
                    continue;
                }
                int marker;
                int nextPosition;
                // Consecutive 0xFF bytes are fill bytes before a marker and are skipped, each one
                // still counted toward the byte budget.
                while (true) {
                    marker = input.read();
                    nextPosition = position + 1;
                    if (marker != 255 || nextPosition >= 1048576) {
                        break;
                    }
                    position = nextPosition;
                }
                if (marker < 0 || marker == 217 || marker == 218) {
                    return 1;
                }
                // Markers 1, 216 and 208-215 have no length field, so the loop only advances past
                // them; every other marker is followed by a two-byte segment length.
                if (marker != 1 && marker != 216 && (marker < 208 || marker > 215)) {
                    int high = input.read();
                    int low = input.read();
                    position += 3;
                    if (high >= 0 && low >= 0) {
                        // The length field counts its own two bytes, hence the subtraction of 2.
                        // The segment must also fit within what remains of the byte budget.
                        int segmentLength = (high << 8 | low) - 2;
                        if (segmentLength >= 0 && segmentLength <= 1048576 - position) {
                            if (marker == 225) {
                                byte[] segment = new byte[segmentLength];
                                int orientation = 0;
                                int offset = 0;
                                // Reads until the whole segment is in memory. If read returns 0, a
                                // single-byte read follows so the loop always makes progress or
                                // ends at end of stream.
                                while (offset < segmentLength) {
                                    int read = input.read(segment, offset, segmentLength - offset);
                                    if (read < 0) {
                                        return 1;
                                    }
                                    if (read == 0) {
                                        int single = input.read();
                                        if (single < 0) {
                                            return 1;
                                        }
                                        segment[offset] = (byte) single;
                                        offset++;
                                        continue;
                                    }
                                    offset += read;
                                }
                                // The segment must start with the Exif identifier and two zero
                                // bytes. A TIFF header follows at offset 6: byte order II or MM,
                                // then 42. IFD offsets count from offset 6, so the entry count is
                                // read at ifdStart + 6 and the entries start at ifdStart + 8.
                                if (segmentLength >= 14 && segment[0] == 69 && segment[1] == 120 && segment[2] == 105
                                    && segment[3] == 102 && segment[4] == 0 && segment[5] == 0) {
                                    byte byteOrder = segment[6];
                                    boolean littleEndian = byteOrder == 73 && segment[7] == 73;
                                    if ((littleEndian || byteOrder == 77 && segment[7] == 77)
                                        && readUnsignedShort(segment, 8, littleEndian) == 42) {
                                        long ifdOffset = readUnsignedInt(segment, 10, littleEndian);
                                        if (ifdOffset >= 8L && ifdOffset <= segmentLength - 8L) {
                                            int ifdStart = (int) ifdOffset;
                                            int entryCount = readUnsignedShort(segment, ifdStart + 6, littleEndian);
                                            int entriesStart = ifdStart + 8;
                                            // Caps the count so every 12-byte entry lies inside
                                            // the segment; an IFD claiming more entries is
                                            // ignored.
                                            if (entryCount <= (segmentLength - entriesStart) / 12) {
                                                int entryIndex = 0;
                                                while (entryIndex < entryCount) {
                                                    int entry = entryIndex * 12 + entriesStart;
                                                    // Only tag 274, the orientation tag, is examined. It
                                                    // must be type 3 with count 1 and a value from 1 to
                                                    // 8. The first such entry ends the scan whether or
                                                    // not its value is usable.
                                                    if (readUnsignedShort(segment, entry, littleEndian) != 274) {
                                                        entryIndex++;
                                                        continue;
                                                    }
                                                    if (readUnsignedShort(segment, entry + 2, littleEndian) == 3
                                                        && readUnsignedInt(segment, entry + 4, littleEndian) == 1L) {
                                                        int tagValue = readUnsignedShort(segment, entry + 8, littleEndian);
                                                        if (tagValue >= 1 && tagValue <= 8) {
                                                            orientation = tagValue;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // When no valid orientation was found, scanning goes on to later
                                // segments instead of returning.
                                if (orientation != 0) {
                                    return orientation;
                                }
                            } else {
                                // Other segments are skipped. skip may return 0 before the end of
                                // the stream, so a one-byte read then advances instead, and end of
                                // stream gives 1.
                                int remaining = segmentLength;
                                while (remaining > 0) {
                                    long request = remaining;
                                    long skipped = input.skip(request);
                                    if (skipped > 0L) {
                                        remaining -= (int) Math.min(skipped, request);
                                        continue;
                                    }
                                    if (input.read() < 0) {
                                        return 1;
                                    }
                                    remaining--;
                                }
                            }
                            position += segmentLength;
                            continue;
                        }
                    }
                    return 1;
                }
                // Reached only for markers without a length field; the position moves past the
                // marker byte.
                position = nextPosition;
            }
        }
        return 1;
    }

    /**
     * Reads chunk headers until one's retryCount equals id, logging each skipped id. A stream
     * without the id ends with an exception from the reader rather than a null return.
     */
    public static BackoffState findWavChunk(int id, ExtractorInput input, ByteHolder scratch)
        throws IOException {
        BackoffState header = BackoffState.readAtomHeader(input, scratch);
        int chunkId = header.retryCount;
        while (chunkId != id) {
            RuntimeEnums.logIndexedMessage(
                chunkId,
                "Ignoring unknown WAV chunk: ",
                "WavHeaderReader");
            // The amount passed to input.g is header.nextRetryTimeUs plus 8. It is checked against
            // Integer.MAX_VALUE before the int cast, so a huge chunk throws ParserException
            // instead of wrapping negative.
            long currentPosition = header.nextRetryTimeUs + 8L;
            if (currentPosition > Integer.MAX_VALUE) {
                throw ParserException.c("Chunk is too large (~2GB+) to skip; id: " + chunkId);
            }
            input.g((int) currentPosition);
            header = BackoffState.readAtomHeader(input, scratch);
            chunkId = header.retryCount;
        }
        return header;
    }

    public static void checkParsable(
        String btYeelightPlayerService,
        boolean result
    ) throws ParserException {
        // Throws ParserException with the given text as its message when the check fails.
        if (!result) {
            throw ParserException.a(btYeelightPlayerService, null);
        }
    }

    public static void checkElementIndex(
        int index,
        int size
    ) {
        // Valid indexes are 0 to size - 1. For example, index 5 with size 5 throws "index (5) must
        // be less than size (5)", and a negative size with a non-negative index throws
        // IllegalArgumentException instead.
        if (index < 0 || index >= size) {
            String desc;
            if (index < 0) {
                desc = LegacyPlayerUtils.formatTemplate("%s (%s) must not be negative", "index", index);
            } else if (size < 0) {
                throw new IllegalArgumentException(new StringBuilder(26).append("negative size: ").append(size).toString());
            } else {
                desc = LegacyPlayerUtils.formatTemplate(
                    "%s (%s) must be less than size (%s)",
                    "index",
                    index,
                    size);
            }
            throw new IndexOutOfBoundsException(desc);
        }
    }

    public static void checkPositionIndex(
        int index,
        int size
    ) {
        // Unlike checkElementIndex, index == size is allowed, since a position may point just past
        // the last element.
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(badElementIndexMessage(index, size, "index"));
        }
    }

    /**
     * A range is valid when 0 <= start <= end <= size. The message names the first bad bound:
     * start 2, end 1, size 5 gives "end index (1) must not be less than start index (2)".
     */
    public static void checkRangeIndexes(int start, int end, int size) {
        String desc;
        if (start < 0 || end < start || end > size) {
            if (start < 0 || start > size) {
                desc = badElementIndexMessage(start, size, "start index");
            } else if (end < 0 || end > size) {
                desc = badElementIndexMessage(end, size, "end index");
            } else {
                desc = LegacyPlayerUtils.formatTemplate(
                    "end index (%s) must not be less than start index (%s)",
                    end,
                    start);
            }
            throw new IndexOutOfBoundsException(desc);
        }
    }

    /**
     * The leading zero byte is the unused-bit count of the final octet; whole-byte content always
     * has none.
     */
    public static byte[] encodeBitString(byte[] string) {
        final byte[] padded = new byte[string.length + 1];
        padded[0] = 0x00;
        System.arraycopy(string, 0, padded, 1, string.length);
        return encodeTlv(0x03, padded);
    }

    /**
     * An IntSpanCollection is copied directly from its backing slice [from, to). Any other
     * collection is snapshotted with toArray and unboxed with Number.intValue, so a null element
     * throws and a long is truncated.
     */
    public static int[] toIntArray(Collection<?> source) {
        if (source instanceof IntSpanCollection) {
            IntSpanCollection primitive = (IntSpanCollection) source;
            return Arrays.copyOfRange(primitive.data, primitive.from, primitive.to);
        }

        Object[] snapshot = source.toArray();
        int[] result = new int[snapshot.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Number) snapshot[i]).intValue();
        }
        return result;
    }

    /**
     * Builds a translucent, rounded badge holding a 28 dp logo and a single-line, ellipsized white
     * text. Callers find the two views later by the tags "brand-logo" and "brand-text". The badge
     * is neither clickable nor focusable, so it never takes input focus from the player.
     */
    public static LinearLayout createBrandBadge(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dpToPx(context, 10), dpToPx(context, 6), dpToPx(context, 12), dpToPx(context, 6));
        layout.setClickable(false);
        layout.setFocusable(false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x66000000);
        background.setCornerRadius(dpToPx(context, 6));
        layout.setBackground(background);
        ImageView logo = new ImageView(context);
        logo.setTag("brand-logo");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(logo, new LinearLayout.LayoutParams(dpToPx(context, 28), dpToPx(context, 28)));
        TextView text = new TextView(context);
        text.setTag("brand-text");
        text.setTextColor(Color.WHITE);
        text.setTextSize(16.0f);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setShadowLayer(2.0f, 0.0f, 1.0f, 0xAA000000);
        ViewGroup.MarginLayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpToPx(context, 8), 0, 0, 0);
        layout.addView(text, textParams);
        return layout;
    }

    /**
     * Builds a centered, multi-line white message bubble, at most 520 dp wide, on a dark rounded
     * background. setElevation exists only from API 21, hence the version check.
     */
    public static TextView createMessageView(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18.0f);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(false);
        view.setMaxWidth(dpToPx(context, 520));
        view.setPadding(dpToPx(context, 22), dpToPx(context, 12), dpToPx(context, 22), dpToPx(context, 12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC10141A);
        background.setCornerRadius(dpToPx(context, 18));
        view.setBackground(background);
        if (Build.VERSION.SDK_INT >= 21) {
            view.setElevation(dpToPx(context, 8));
        }
        return view;
    }

    /**
     * Builds a dimmed full-size overlay with a centered rounded panel holding an indeterminate
     * spinner and a text view. Callers find the text later by the tag "loading-text". Elevation
     * again applies only from API 21.
     */
    public static FrameLayout createLoadingOverlay(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x44000000);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dpToPx(context, 22), dpToPx(context, 14), dpToPx(context, 22), dpToPx(context, 14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC10141A);
        background.setCornerRadius(dpToPx(context, 18));
        panel.setBackground(background);
        if (Build.VERSION.SDK_INT >= 21) {
            panel.setElevation(dpToPx(context, 8));
        }
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        TextView text = new TextView(context);
        text.setTag("loading-text");
        text.setTextColor(Color.WHITE);
        text.setTextSize(18.0f);
        text.setGravity(Gravity.CENTER);
        ViewGroup.MarginLayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpToPx(context, 14), 0, 0, 0);
        panel.addView(progress, new LinearLayout.LayoutParams(dpToPx(context, 30), dpToPx(context, 30)));
        panel.addView(text, textParams);
        overlay.addView(panel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return overlay;
    }
}
