/*
 * Collects static helpers for the legacy playback receiver. They cover reflective field and method
 * access that falls back to defaults instead of throwing, sorting playback throwables into
 * PlaybackFailure values, light parsing of flat JSON text, and reading image and audio-frame
 * headers. They also build RTSP recovery policies and DataSpecs, create small TextView and
 * drawable pieces for the on-screen option UI, and encode event batches as JSON. The only shared
 * state is the volatile logger read by logPlayback. Several helpers build on one another:
 * mapPlaybackError uses describeCauseChain and containsAny, readVideoFormat uses the reflective
 * readers, checkFrameHeader uses resolveFrameSetting, and readImageSize uses readBigEndianShort
 * and readBigEndianIntAt.
 */
package player.legacy;

import app.playback.CodecChannel;
import java.io.EOFException;
import java.io.DataInputStream;
import app.playback.CodecConfig;
import app.playback.Resolution;

import app.failure.PlaybackFailure;

import app.sample.SampleNumberHolder;

import app.manifest.ManifestInfo;
import app.manifest.SeekPoints;
import app.track.TrackOption;

import app.cache.net.ReceiverState;

import app.capability.ErrorCategory;
import app.capability.MediaSource2;
import app.capability.MediaSourceBuilder;
import app.capability.MediaType;
import app.capability.PlaybackSnapshot2;
import app.capability.VideoFormat;

import app.access.SessionInfo;

import app.image.BitmapLoader;

import app.castplayer.Assertions;
import app.castplayer.Util;

import app.update.ShortLinkLogger;

import app.stream.StreamMetadata;

import app.castplayer.ByteHolder;
import app.castplayer.PlayerSupport;

import errors.PlaybackError;
import model.EventBatch;

import collect.LogHolder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import cast.extension.CastHandler;

import dev.pritetia.EncryptedEventBatch;
import dev.pritetia.Identity;
import dev.pritetia.Source;

import app.webkit.WebViewHelper;

import app.webview.WebViewLoaderSupport;
import app.webview.WebViewPackageApi;

import rtp.h264.NotifyQueue;

import pritetia.upload.EncryptionHeader;
import pritetia.upload.EventEnvelope;
import pritetia.upload.PlaintextMetadata;
import pritetia.upload.SourceInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LegacyPlayerUtils {
    /**
     * Read without locking by logPlayback; while it is null, playback events are silently skipped.
     */
    public static volatile ShortLinkLogger logger;

    public static void logPlayback(String event, String reason) {
        // Copies the volatile field into a local once, so a concurrent reassignment between the
        // null check and the call cannot cause a NullPointerException or switch loggers mid-call.
        ShortLinkLogger s = logger;
        if (s != null) s.logger.debug("playback-ui", event, reason);
    }

    /**
     * Returns the first array element that is a Throwable, or null for a null array or when none
     * is present; for example ["retry", 3, ioError] yields ioError.
     */
    public static Throwable findThrowable(Object[] parameters) {
        if (parameters != null) {
            for (Object parameter : parameters) {
                if (parameter instanceof Throwable) {
                    return (Throwable) parameter;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a source counts as remote on-demand media. Only VIDEO, HLS and RTSP types
     * qualify, any source tagged as a capture or live feed is excluded, and when plainHttpRemote
     * is set only HLS passes. A null source is never remote.
     */
    public static boolean isRemoteStream(MediaSource2 source, boolean plainHttpRemote) {
        if (source == null) {
            return false;
        }
        MediaType sourceType = source.type;
        if (sourceType != MediaType.VIDEO && sourceType != MediaType.HLS && sourceType != MediaType.RTSP) {
            return false;
        }
        // Tags are compared after trimming and lower-casing with Locale.ROOT, so " Live " is
        // excluded just like "live"; a null tag becomes empty and matches none of the exclusions.
        String normalizedTag = source.tag == null ? "" : source.tag.trim().toLowerCase(Locale.ROOT);
        if ("camera".equals(normalizedTag)
            || "screen".equals(normalizedTag)
            || "window".equals(normalizedTag)
            || "live".equals(normalizedTag)
            || "rtsp-live".equals(normalizedTag)
            || "hls-live".equals(normalizedTag)) {
            return false;
        }
        if (plainHttpRemote) {
            return sourceType == MediaType.HLS;
        }
        return true;
    }

    /**
     * Accepts exactly ten characters shaped as four digits, a dash, two digits, a dash and two
     * digits. Only the shape is checked, so out-of-range month or day digits still pass.
     */
    public static boolean isDateString(String value) {
        if (value == null || value.length() != 10) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            // Positions 4 and 7 must hold the dash separators; every other position must be an
            // ASCII digit, so full-width or other Unicode digits are rejected.
            if (index == 4 || index == 7) {
                if (current != '-') {
                    return false;
                }
                continue;
            }
            if (current < '0' || current > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isSurfaceValid(Surface surfaceLike) {
        // Short-circuits, so a null Surface reports invalid without calling isValid.
        return surfaceLike != null && surfaceLike.isValid();
    }

    /** Waits for the thread to end until the given elapsed-realtime deadline, keeping the caller's interrupt flag. */
    public static boolean joinUntil(Thread thread, long deadlineMs) {
        // A null thread counts as already finished.
        if (thread == null) {
            return true;
        }
        // Joining the current thread would block until the deadline expires, so failure is
        // reported at once instead.
        if (thread == Thread.currentThread()) {
            return false;
        }
        // Clears the interrupt flag first so join is not aborted immediately; any interrupt seen
        // here or during the wait is restored in the finally block.
        boolean interrupted = Thread.interrupted();
        try {
            while (thread.isAlive()) {
                // The remaining wait is recomputed from SystemClock.elapsedRealtime on every pass,
                // so an interrupt or early return from join never stretches the total wait past
                // deadlineMs. For example, a deadline 500 ms ahead with an interrupt after 200 ms
                // leaves a second join of about 300 ms.
                long remainingMs = deadlineMs - SystemClock.elapsedRealtime();
                if (remainingMs <= 0L) {
                    return false;
                }
                try {
                    thread.join(remainingMs);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            return true;
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Clamps the preferred count to 1..6, then lowers it for small known content lengths: under 32
     * MiB forces 1 and under 64 MiB caps at 2. A length of 0 or below is treated as unknown and
     * keeps the clamped count. Example: preferred 8 with 40 MiB gives min(6, 2) = 2.
     */
    public static int computeThreadCount(int preferredThreadCount, long contentLengthBytes) {
        int safeThreadCount = Math.max(1, Math.min(6, preferredThreadCount));
        if (contentLengthBytes > 0L && contentLengthBytes < 32L * 1024 * 1024) {
            return 1;
        }
        if (contentLengthBytes > 0L && contentLengthBytes < 64L * 1024 * 1024) {
            return Math.min(safeThreadCount, 2);
        }
        return safeThreadCount;
    }

    /**
     * Replaces each %s in the template with the next argument in order. Leftover arguments are
     * appended as " [a, b]", and leftover placeholders stay literal. Example: ("x=%s y=%s", 1)
     * gives "x=1 y=%s", while ("x=%s", 1, 2) gives "x=1 [2]". The args array is overwritten with
     * the formatted strings, so callers see their array changed.
     */
    public static String formatTemplate(String template, Object... args) {
        int length = template.length();
        for (int index = 0; index < args.length; index++) {
            Object arg = args[index];
            String formatted;
            // Null arguments print as "null". A toString that throws is logged at WARNING and
            // replaced by a marker naming the class, identity hash and exception type, so one bad
            // argument does not make the whole formatting fail.
            if (arg == null) {
                formatted = "null";
            } else {
                try {
                    formatted = arg.toString();
                } catch (Exception error) {
                    String originalToString = arg.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").log(Level.WARNING, "Exception during lenientFormat for " + originalToString, error);
                    formatted = "<" + originalToString + " threw " + error.getClass().getName() + ">";
                }
            }
            args[index] = formatted;
        }

        // The capacity assumes sixteen characters per argument on top of the template length; it
        // is only a sizing hint.
        StringBuilder builder = new StringBuilder(length + args.length * 16);
        int templateStart = 0;
        int argIndex = 0;
        for (; argIndex < args.length; argIndex++) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[argIndex]);
            templateStart = placeholderStart + 2;
        }
        // Appends whatever follows the last consumed placeholder, including any unmatched %s.
        builder.append(template, templateStart, template.length());

        if (argIndex < args.length) {
            builder.append(" [").append(args[argIndex++]);
            for (; argIndex < args.length; argIndex++) {
                builder.append(", ").append(args[argIndex]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Null becomes the empty string; other values lose leading and trailing characters up to
     * U+0020, exactly as trimValue does.
     */
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * createDeviceId relies on this so a missing build or settings value still leaves its
     * separator in the seed.
     */
    public static String trimValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Reads a public field (getField also finds inherited public fields) and renders it with
     * String.valueOf. A null instance, a null value, a missing or non-public field and any
     * reflection failure all give the empty string.
     */
    public static String readStringField(Object instance, String fieldName) {
        if (instance == null) {
            return "";
        }
        try {
            Field field = instance.getClass().getField(fieldName);
            Object value = field.get(instance);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads a public numeric field and narrows it with intValue. A null instance, missing field,
     * null value or non-Number value all return defaultValue, because every failure is caught. A
     * long field holding 2^32 + 5 narrows to 5.
     */
    public static int readIntField(int defaultValue, Object instance, String fieldName) {
        if (instance == null) {
            return defaultValue;
        }
        try {
            Field field = instance.getClass().getField(fieldName);
            return ((Number) field.get(instance)).intValue();
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Same lookup as readIntField but widened to long; failures and non-numeric values yield
     * defaultValue.
     */
    public static long readLongField(long defaultValue, Object instance, String fieldName) {
        if (instance == null) {
            return defaultValue;
        }
        try {
            Field field = instance.getClass().getField(fieldName);
            return ((Number) field.get(instance)).longValue();
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Tries a public field first, then a public no-argument getter, and returns 1 when both fail.
     * A null instance throws inside both attempts and therefore also yields 1.
     */
    public static float readFloatField(Object instance, String fieldName, String getterName) {
        try {
            Field field = instance.getClass().getField(fieldName);
            return ((Number) field.get(instance)).floatValue();
        } catch (Throwable ignored) {
            try {
                Method method = instance.getClass().getMethod(getterName);
                return ((Number) method.invoke(instance)).floatValue();
            } catch (Throwable ignoredToo) {
                return 1f;
            }
        }
    }

    /**
     * Only a field holding Boolean true returns true; a missing field, a non-Boolean value such as
     * the string "true", or a null instance gives false.
     */
    public static boolean readBooleanField(Object instance, String fieldName) {
        if (instance == null) {
            return false;
        }
        try {
            Field field = instance.getClass().getField(fieldName);
            Object value = field.get(instance);
            return value instanceof Boolean && ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Field first, then the getter, then 0. A null instance also lands on 0, because both lookups
     * throw and are caught.
     */
    public static int readIntFieldOrMethod(Object instance, String fieldName, String getterName) {
        try {
            Field field = instance.getClass().getField(fieldName);
            return ((Number) field.get(instance)).intValue();
        } catch (Throwable ignored) {
            try {
                Method method = instance.getClass().getMethod(getterName);
                return ((Number) method.invoke(instance)).intValue();
            } catch (Throwable ignoredToo) {
                return 0;
            }
        }
    }

    /**
     * Each property is read on its own through the field-then-getter fallback, so a format object
     * exposing only getters or only fields still yields values. Missing width, height or rotation
     * become 0, and a missing ratio becomes 1.
     */
    public static VideoFormat readVideoFormat(Object format) {
        return new VideoFormat(readIntFieldOrMethod(format, "width", "getWidth"),
            readIntFieldOrMethod(format, "height", "getHeight"),
            readFloatField(format, "pixelWidthHeightRatio", "getPixelWidthHeightRatio"),
            readIntFieldOrMethod(format, "unappliedRotationDegrees", "getUnappliedRotationDegrees"), 1);
    }

    /**
     * Looks the setter up on RtspMediaSource.Factory itself rather than on the instance's class,
     * and calls it with true. Returns false if the linked library lacks the method or the call
     * fails.
     */
    public static boolean enableBooleanSetter(Object rtspFactory, String methodName) {
        try {
            Method method = RtspMediaSource.Factory.class.getMethod(methodName, boolean.class);
            method.invoke(rtspFactory, Boolean.TRUE);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any failure, including a missing method, is rethrown unchecked through sneakyThrow.
     * Exceptions thrown by the target itself arrive wrapped in InvocationTargetException, because
     * Method.invoke wraps them.
     */
    public static Object invokeNoArgMethod(Object instance, String methodName) {
        try {
            Method method = instance.getClass().getMethod(methodName);
            return method.invoke(instance);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Requires an exact public signature match on the instance's runtime class. A missing method
     * and a failing call both just return false, so callers can chain optional setters.
     */
    public static boolean invokeMethodQuietly(Object instance, String methodName, Class<?> parameterType, Object argument) {
        try {
            Method method = instance.getClass().getMethod(methodName, parameterType);
            method.invoke(instance, argument);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Like invokeMethodQuietly, but returns the method's result and rethrows failures unchecked
     * instead of returning false.
     */
    public static Object invokeMethodWithArg(Object instance, String methodName, Class<?> parameterType, Object argument) {
        try {
            Method method = instance.getClass().getMethod(methodName, parameterType);
            return method.invoke(instance, argument);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Tries an exact match on the argument's runtime class first. If none exists, it takes the
     * first public method of that name whose single parameter type accepts the argument, such as
     * an interface the argument implements. Only that first candidate is tried: if it throws, the
     * search stops and false is returned. A null argument fails in getClass and is caught as
     * false.
     */
    public static boolean invokeAssignableMethod(Object instance, Object argument, String methodName) {
        boolean invoked = false;
        try {
            Method method = RtspMediaSource.Factory.class.getMethod(methodName, argument.getClass());
            method.invoke(instance, argument);
            return true;
        } catch (NoSuchMethodException ignored) {
            for (Method candidate : RtspMediaSource.Factory.class.getMethods()) {
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                if (!methodName.equals(candidate.getName())
                    || parameterTypes.length != 1
                    || !parameterTypes[0].isAssignableFrom(argument.getClass())) {
                    continue;
                }
                try {
                    candidate.invoke(instance, argument);
                    invoked = true;
                } catch (Throwable ignoredToo) {
                }
                break;
            }
            return invoked;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * A null handler yields null instead of a proxy. The proxy is defined in this class's loader,
     * so interfaceType must be visible from it, and the cast checks that the result implements
     * interfaceType.
     */
    public static Object newProxy(Class<?> interfaceType, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return interfaceType.cast(Proxy.newProxyInstance(LegacyPlayerUtils.class.getClassLoader(), new Class<?>[]{interfaceType}, invocationHandler));
    }

    /**
     * Prefers the message, falls back to the simple class name when the message is null or empty,
     * and uses "unknown" for a null throwable.
     */
    public static String describeError(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        if (message == null || message.length() == 0) {
            return throwable.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * A plain case-sensitive substring test, so callers lower-case the value first. Null fragments
     * are skipped, and a null value or an empty fragment list gives false.
     */
    public static boolean containsAny(String value, String... fragments) {
        if (value == null) {
            return false;
        }
        for (String fragment : fragments) {
            if (fragment != null && value.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a stop request applies to the receiver's current state. An untargeted stop
     * applies to anything, while a targeted one never applies when nothing has been loaded
     * (generation 0 or less). An empty targetUri or targetType acts as a wildcard. On a mismatch,
     * only image targets get a second chance through isDuplicateImage, which also matches grouped
     * image displays.
     */
    public static boolean matchesFilter(ReceiverState snapshot, PlaybackSnapshot2 stop) {
        if (stop == null || !stop.isTargeted()) {
            return true;
        }
        if (snapshot == null || snapshot.generation <= 0L) {
            return false;
        }
        if (!stop.isTargeted()) {
            return true;
        }

        String activeId = "";
        String activeType = "";
        if (snapshot.media != null) {
            activeId = snapshot.media.uri == null ? "" : snapshot.media.uri;
            activeType = snapshot.media.type == null ? "" : String.valueOf(snapshot.media.type);
        }

        if ((stop.targetUri.length() > 0 && !stop.targetUri.equals(activeId))
            || (stop.targetType.length() > 0 && !stop.targetType.equals(activeType))) {
            // A mismatching target whose type is non-empty and not IMAGE can never match; only an
            // IMAGE or empty target type reaches the image comparison.
            if (stop.targetType.length() > 0 && !String.valueOf(MediaType.IMAGE).equals(stop.targetType)) {
                return false;
            }

            // Rebuilds the stop target as a MediaSource2, so the same duplicate check used for
            // incoming sources decides the match.
            MediaSourceBuilder filterBuilder = new MediaSourceBuilder();
            filterBuilder.uri = stop.targetUri;
            if (String.valueOf(MediaType.IMAGE).equals(stop.targetType)) {
                filterBuilder.type = MediaType.IMAGE;
            }
            return isDuplicateImage(snapshot, filterBuilder.build());
        }

        return true;
    }

    /**
     * Reports whether a source is already what the receiver shows. A null source counts as a
     * match, while a missing or unloaded state never does. Equal URIs (null compared as empty)
     * match for any type. Otherwise both sides must be images, and the current display must be a
     * multi-item queue or one of the three named image layouts.
     */
    public static boolean isDuplicateImage(ReceiverState snapshot, MediaSource2 source) {
        if (source == null) {
            return true;
        }
        if (snapshot == null || snapshot.generation <= 0L || snapshot.media == null) {
            return false;
        }

        String activeId = snapshot.media.uri == null ? "" : snapshot.media.uri;
        String sourceId = source.uri == null ? "" : source.uri;
        if (activeId.equals(sourceId)) {
            return true;
        }

        if (snapshot.media.type != MediaType.IMAGE || source.type != MediaType.IMAGE) {
            return false;
        }

        return snapshot.itemCount > 1 || "IMAGE_QUEUE_SINGLE".equals(snapshot.imageDescription)
            || "IMAGE_GROUP_GRID".equals(snapshot.imageDescription) || "IMAGE_GROUP_FULLSCREEN".equals(snapshot.imageDescription);
    }

    /**
     * Recolours the badge's existing GradientDrawable in place when it has one, and otherwise
     * installs a fresh badge background. Either way, active picks the highlight fill and tentative
     * adds a 2 dp outline, while a stroke width of 0 removes any earlier outline.
     */
    public static void applyBadgeStyle(Context context, TextView badge, boolean active, boolean tentative) {
        GradientDrawable background = badge.getBackground() instanceof GradientDrawable
            ? (GradientDrawable) badge.getBackground()
            : null;
        if (background == null) {
            badge.setBackground(createBadgeBackground(context, active, tentative));
            return;
        }
        background.setColor(active ? 0xFF2F80FF : 0x991A1D22);
        background.setStroke(tentative ? dpToPx(context, 2) : 0, tentative ? 0xCCFFFFFF : 0);
    }

    /**
     * Before adding the new span, removes spans of the same class that cover exactly start..end
     * with SPAN_EXCLUSIVE_EXCLUSIVE flags. Re-applying a style to one range therefore replaces it
     * instead of stacking duplicates. Spans of that class with other ranges or flags are kept.
     */
    public static void setUniqueSpan(SpannableStringBuilder builder, Object span, int start, int end) {
        Object[] spans = builder.getSpans(start, end, span.getClass());
        for (Object existing : spans) {
            if (builder.getSpanStart(existing) == start && builder.getSpanEnd(existing) == end && builder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                builder.removeSpan(existing);
            }
        }
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The caption has horizontal padding only and no background, unlike the chip, title and button
     * factories.
     */
    public static TextView createCaptionView(Context context) {
        TextView caption = new TextView(context);
        caption.setTextColor(0xFFFFFFFF);
        caption.setTextSize(14.0F);
        caption.setPadding(dpToPx(context, 8), 0, dpToPx(context, 8), 0);
        return caption;
    }

    /**
     * Builds a single-line centred chip; active options are bold and get the highlight fill. The
     * rounded background set first is a GradientDrawable, so applyBadgeStyle recolours it in place
     * rather than replacing it.
     */
    public static TextView createOptionChip(Context context, String text, boolean active) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(18.0F);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dpToPx(context, 12), dpToPx(context, 5), dpToPx(context, 12), dpToPx(context, 5));
        label.setBackground(createRoundedBackground(context, 0x991A1D22));
        label.setTextColor(0xFFFFFFFF);
        label.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        applyBadgeStyle(context, label, active, false);
        return label;
    }

    /**
     * The title uses larger 20 sp text and the same rounded background colour as inactive chips,
     * with no active styling.
     */
    public static TextView createTitleView(Context context) {
        TextView title = new TextView(context);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(20.0F);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setPadding(dpToPx(context, 14), dpToPx(context, 6), dpToPx(context, 14), dpToPx(context, 6));
        title.setBackground(createRoundedBackground(context, 0x991A1D22));
        return title;
    }

    /**
     * A minimum size of 56 by 48 dp holds even for a one-character label.
     */
    public static TextView createButtonView(Context context, String label) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(18.0F);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dpToPx(context, 56));
        button.setMinHeight(dpToPx(context, 48));
        button.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
        button.setBackground(createRoundedBackground(context, 0x991A1D22));
        return button;
    }

    /**
     * Reuses the chip styling, then overrides its padding with narrower sides and taller top and
     * bottom, and adds a 48 dp minimum height.
     */
    public static TextView createOptionText(Context context, String text, boolean active) {
        TextView view = createOptionChip(context, text, active);
        view.setPadding(dpToPx(context, 8), dpToPx(context, 10), dpToPx(context, 8), dpToPx(context, 10));
        view.setMinHeight(dpToPx(context, 48));
        return view;
    }

    /**
     * setCornerRadii takes eight values, an x and a y radius for each corner in the order
     * top-left, top-right, bottom-right, bottom-left. All are 18 dp here, giving evenly rounded
     * corners.
     */
    public static GradientDrawable createRoundedBackground(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float radius = dpToPx(context, 18);
        drawable.setCornerRadii(new float[]{
            radius, radius, radius, radius, radius, radius, radius, radius
        });
        return drawable;
    }

    /**
     * Produces the same look that applyBadgeStyle gives an existing drawable, so a badge styled by
     * either path ends up identical.
     */
    public static GradientDrawable createBadgeBackground(Context context, boolean active, boolean tentative) {
        GradientDrawable drawable = createRoundedBackground(context, active ? 0xFF2F80FF : 0x991A1D22);
        if (tentative) {
            drawable.setStroke(dpToPx(context, 2), 0xCCFFFFFF);
        }
        return drawable;
    }

    /**
     * Leaves a 12 dp gap to the left of each row item; createOptionLayoutParams does the same with
     * 8 dp.
     */
    public static LinearLayout.LayoutParams createRowParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(context, 12), 0, 0, 0);
        return params;
    }

    public static LinearLayout.LayoutParams createOptionLayoutParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(context, 8), 0, 0, 0);
        return params;
    }

    public static LinearLayout.LayoutParams createFullWidthParams() {
        return new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel. Example: density
     * 2.625 and 18 dp gives 47.25 + 0.5 = 47.75, truncated to 47.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Compares a CharSequence with a String, ignoring the case of ASCII letters only; all other
     * characters must match exactly. The first argument's length is read before the identity
     * check, so a null first argument throws.
     */
    public static boolean equalsIgnoreCaseAscii(CharSequence first, String second) {
        int length = first.length();
        if (first == second) {
            return true;
        }
        if (length != second.length()) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            char firstCharacter = first.charAt(index);
            char secondCharacter = second.charAt(index);
            if (firstCharacter != secondCharacter) {
                // Offset from 'a' after folding to lower case; only ASCII letters may differ in case.
                char folded = (char) ((firstCharacter | 0x20) - 'a');
                // Non-letters either wrap below 'a' or land past 'z', so their offset is 26 or
                // more. Example: 'A' (0x41) | 0x20 is 'a', giving 0 and matching 'a'. '[' (0x5B) |
                // 0x20 is '{', giving 26 and failing, and '@' gives (char) -1, which is 0xFFFF.
                if (folded >= 26
                    || folded != (char) ((secondCharacter | 0x20) - 'a')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the same String instance when it holds no ASCII capitals. Otherwise it copies the
     * characters once, starts converting at the first capital found, and flips bit 0x20 of each
     * capital. Non-ASCII letters are left untouched, so the result does not depend on the default
     * locale.
     */
    public static String toLowerCaseAscii(String stringValue) {
        int length = stringValue.length();
        for (int i = 0; i < length; i++) {
            char c = stringValue.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                char[] chars = stringValue.toCharArray();
                for (; i < length; i++) {
                    c = chars[i];
                    if (c >= 'A' && c <= 'Z') {
                        chars[i] = (char) (c ^ 0x20);
                    }
                }
                return String.valueOf(chars);
            }
        }
        return stringValue;
    }

    /**
     * The mirror of toLowerCaseAscii: only a through z change, and the input is returned as is
     * when none occur.
     */
    public static String toUpperCaseAscii(String stringValue) {
        int i = stringValue.length();
        for (int j = 0; j < i; j++) {
            char c = stringValue.charAt(j);
            if (c >= 'a' && c <= 'z') {
                char[] chars = stringValue.toCharArray();
                for (; j < i; j++) {
                    c = chars[j];
                    if (c >= 'a' && c <= 'z') {
                        chars[j] = (char) (c ^ 0x20);
                    }
                }
                return String.valueOf(chars);
            }
        }
        return stringValue;
    }

    /**
     * True only when TCP is preferred, the transport mode is 2 (named "tcp" by transportName) and
     * the source is RTSP.
     */
    public static boolean isRtspTcpTransport(int transportMode, MediaType sourceType, boolean preferTcp) {
        return preferTcp && transportMode == 2 && sourceType == MediaType.RTSP;
    }

    public static boolean shouldRetryWithRtsp(MediaSource2 source, int errorType, PlaybackError error, boolean retried, boolean alreadyRetried) {
        if (source == null) {
            return false;
        }
        if (source.type != MediaType.RTSP && !(source.uri != null && source.uri.toLowerCase(Locale.ROOT).startsWith("rtsp://"))) {
            return false;
        }
        if (errorType == 0) {
            return false;
        }
        if (errorType == 5) {
            return false;
        }
        if (error.severity != 2) {
            return false;
        }
        if (retried || alreadyRetried) {
            return false;
        }
        ErrorCategory category = error.category;
        return category == ErrorCategory.DECODE
            || category == ErrorCategory.FORMAT_UNSUPPORTED
            || category == ErrorCategory.ROUTE_UNAVAILABLE;
    }

    /**
     * Returns the raw text of a value in flat JSON, up to the next comma or closing brace,
     * trimmed; string values keep their quotes. Example: {"id": 42, "x":1} with key id gives "42".
     * Nested objects, arrays and strings containing commas are cut short, and a missing key gives
     * the empty string.
     */
    public static String extractJsonValue(String payload, String key) {
        int start = indexOfJsonValue(payload, key);
        if (start < 0) {
            return "";
        }
        int end = start;
        while (end < payload.length() && payload.charAt(end) != ',' && payload.charAt(end) != '}') {
            end += 1;
        }
        return payload.substring(start, end).trim();
    }

    /**
     * Decodes a JSON string value with a small escape set: a backslash followed by a quote,
     * backslash, slash, n, r or t. Any other escape (such as u), a value longer than 128 decoded
     * characters, a missing closing quote or a non-string value each give the empty string rather
     * than a partial result.
     */
    public static String extractJsonStringValue(String payload, String key) {
        int start = indexOfJsonValue(payload, key);
        if (start < 0 || start >= payload.length() || payload.charAt(start) != '"') {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean escaping = false;
        for (int index = start + 1; index < payload.length(); index++) {
            char current = payload.charAt(index);
            if (escaping) {
                if (current == '"' || current == '\\' || current == '/') {
                    builder.append(current);
                } else if (current == 'n') {
                    builder.append('\n');
                } else if (current == 'r') {
                    builder.append('\r');
                } else if (current == 't') {
                    builder.append('\t');
                } else {
                    return "";
                }
                escaping = false;
            } else if (current == '\\') {
                escaping = true;
            } else {
                if (current == '"') {
                    return builder.toString();
                }
                builder.append(current);
            }
            // The length cap is checked after every character, so a 129th decoded character aborts
            // the whole value.
            if (builder.length() > 128) {
                return "";
            }
        }
        return "";
    }

    /**
     * Parses the raw value as a long. A missing key (empty text), a quoted number such as "5" and
     * a fraction all throw NumberFormatException, which is caught as RuntimeException and returns
     * defaultValue.
     */
    public static long parseLongValue(long defaultValue, String payload, String key) {
        try {
            return Long.parseLong(extractJsonValue(payload, key));
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /** Index of the first non-blank character after the key's colon in flat JSON text, or -1. */
    public static int indexOfJsonValue(String payload, String key) {
        String quotedKey = ReceiverConstants.concatThree("\"", key, "\"");
        // Matches the first occurrence anywhere in the payload, including inside a string value or
        // a nested object, so a key repeated at several levels resolves to the first one in the
        // text.
        int keyIndex = payload.indexOf(quotedKey);
        if (keyIndex < 0) {
            return -1;
        }
        int valueIndex = payload.indexOf(':', keyIndex + quotedKey.length());
        if (valueIndex < 0) {
            return -1;
        }
        valueIndex += 1;
        while (valueIndex < payload.length() && Character.isWhitespace(payload.charAt(valueIndex))) {
            valueIndex += 1;
        }
        // May return payload.length() when only whitespace follows the colon.
        // extractJsonStringValue guards against that, and extractJsonValue then yields an empty
        // string.
        return valueIndex;
    }

    public static boolean asBoolean(Object value) {
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    /**
     * Bounds-checked array access: a null array, a negative index or an index past the end yields
     * null.
     */
    public static Object getOrNull(int index, Object[] arguments) {
        if (arguments == null || index < 0 || index >= arguments.length) {
            return null;
        }
        return arguments[index];
    }

    /**
     * A missing or non-numeric argument reads as 0; numbers of any boxed type are converted with
     * longValue.
     */
    public static long getLongAt(int index, Object[] arguments) {
        Object value = getOrNull(index, arguments);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * Combines the first four bytes most significant first, masking each to avoid sign extension.
     * Example: 00 00 01 02 gives 258, and 80 00 00 00 gives Integer.MIN_VALUE.
     */
    public static int readBigEndianInt(byte[] buffer) {
        return ((buffer[0] & 0xFF) << 24)
            | ((buffer[1] & 0xFF) << 16)
            | ((buffer[2] & 0xFF) << 8)
            | (buffer[3] & 0xFF);
    }

    /**
     * Same as readBigEndianInt but starting at offset; offset + 3 must lie inside the buffer.
     */
    public static int readBigEndianIntAt(int offset, byte[] buffer) {
        return ((buffer[offset] & 0xFF) << 24)
            | ((buffer[offset + 1] & 0xFF) << 16)
            | ((buffer[offset + 2] & 0xFF) << 8)
            | (buffer[offset + 3] & 0xFF);
    }

    /**
     * Reads two bytes as an unsigned 16-bit big-endian value (0..65535), or -1 when the stream
     * ends. The first byte is consumed even if the second is missing.
     */
    public static int readBigEndianShort(BufferedInputStream input) throws IOException {
        int high = input.read();
        int low = input.read();
        if (high < 0 || low < 0) {
            return -1;
        }
        return (high << 8) | low;
    }

    /** Both IPv4 addresses lie in the same prefix; the remote one must be a usable unicast address. */
    public static boolean sameSubnet(byte[] localAddress, byte[] remoteAddress, int prefixLength) {
        if (localAddress == null || remoteAddress == null || localAddress.length != 4 || remoteAddress.length != 4) {
            return false;
        }
        if (prefixLength < 1 || prefixLength > 32) {
            return false;
        }
        // Prefix lengths outside 1..32 were already rejected, so the shift amount stays within
        // 0..31. Example: prefix 24 gives mask 0xFFFFFF00 and compares the first three octets;
        // prefix 32 shifts by 0 and compares all four.
        int mask = 0xFFFFFFFF << (32 - prefixLength);
        // The remote first octet alone decides the unicast check: 0, 127 and anything from 224 up
        // are refused.
        int first = remoteAddress[0] & 0xFF;
        if (first <= 0 || first >= 224 || first == 127) {
            return false;
        }
        return (readBigEndianInt(localAddress) & mask) == (readBigEndianInt(remoteAddress) & mask);
    }

    /** Reads width and height from a PNG header or from the first JPEG start-of-frame segment. */
    public static Resolution readImageSize(FileInputStream input) throws IOException {
        BufferedInputStream stream = new BufferedInputStream(input);
        // Marks the start so the 24 header bytes can be peeked, then re-read by the JPEG scan
        // after reset. The mark limit equals the number of bytes read, so the reset stays valid.
        stream.mark(24);
        byte[] header = new byte[24];
        int filled = 0;
        // Loops because a single read may return fewer bytes. A short file leaves filled below 24
        // and skips the PNG check.
        while (filled < 24) {
            int read = stream.read(header, filled, 24 - filled);
            if (read < 0) {
                break;
            }
            if (read == 0) {
                continue;
            }
            filled += read;
        }
        stream.reset();
        if (filled == 24) {
            Resolution size;
            if ((header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G'
                && header[4] == 13 && header[5] == 10 && header[6] == 26 && header[7] == 10) {
                // PNG width and height are big-endian at offsets 16 and 20. A zero dimension falls
                // through to the JPEG check, which fails on the PNG's first byte and returns
                // empty.
                size = new Resolution(readBigEndianIntAt(16, header), readBigEndianIntAt(20, header), false);
            } else {
                size = Resolution.empty();
            }
            if (size.width > 0 && size.height > 0) {
                return size;
            }
        }
        // Requires the two JPEG start bytes. The && short-circuits, so a mismatch on the first
        // byte leaves the second unread.
        if (stream.read() == 0xFF && stream.read() == 0xD8) {
            while (true) {
                int read = stream.read();
                if (read < 0) {
                    return Resolution.empty();
                }
                // Bytes other than 0xFF between segments are skipped while hunting for the next
                // marker.
                if (read != 0xFF) {
                    continue;
                }
                int marker;
                // Repeated 0xFF bytes before a marker code are fill and are consumed.
                do {
                    marker = stream.read();
                } while (marker == 0xFF);
                // End of stream, marker 0xD9 or marker 0xDA stops the scan and returns an empty
                // size.
                if (marker < 0 || marker == 0xD9 || marker == 0xDA) {
                    return Resolution.empty();
                }
                // Markers 0xD8, 0x01 and 0xD0 through 0xD7 have no length field and are passed
                // over. Every other marker is followed by a two-byte length that counts its own
                // two bytes.
                if (marker != 0xD8 && marker != 0x01 && (marker < 0xD0 || marker > 0xD7)) {
                    int segmentLength = readBigEndianShort(stream);
                    if (segmentLength < 2) {
                        return Resolution.empty();
                    }
                    // Length-bearing segments other than the listed frame markers are skipped.
                    // skip may return 0 without being at the end, so a single read then both
                    // advances and detects end of stream.
                    if (marker != 0xC0 && marker != 0xC1 && marker != 0xC2 && marker != 0xC3 && marker != 0xC5
                        && marker != 0xC6 && marker != 0xC7 && marker != 0xC9 && marker != 0xCA && marker != 0xCB
                        && marker != 0xCD && marker != 0xCE && marker != 0xCF) {
                        segmentLength -= 2;
                        while (segmentLength > 0) {
                            long skipped = stream.skip(segmentLength);
                            if (skipped > 0L) {
                                segmentLength -= (int) skipped;
                                continue;
                            }
                            if (stream.read() < 0) {
                                return Resolution.empty();
                            }
                            segmentLength--;
                        }
                        continue;
                    }
                    // A frame-marker segment needs at least 7 bytes: one byte that is discarded,
                    // then height and then width as big-endian shorts. Height comes first.
                    if (segmentLength >= 7 && stream.read() >= 0) {
                        int height = readBigEndianShort(stream);
                        int width = readBigEndianShort(stream);
                        return height > 0 && width > 0 ? new Resolution(width, height, false) : Resolution.empty();
                    }
                    return Resolution.empty();
                }
            }
        }
        return Resolution.empty();
    }

    /**
     * Copies a stream into target with a fixed 32 MiB cap and cancellation checks, returning the
     * number of bytes written. A maxBytes above 32 MiB is refused before anything is read;
     * otherwise only the running total is checked against 32 MiB. On any failure the output is
     * closed, the partial file deleted and the original throwable rethrown unchecked. The input
     * stream is never closed here, so the caller keeps ownership of it.
     */
    public static long copyImageToFile(InputStream input, File target, long maxBytes, CastHandler stateHandler) {
        if (input == null || target == null) {
            throw new IllegalArgumentException("invalid image copy input");
        }
        FileOutputStream output = null;
        Throwable failure = null;
        long total = 0L;
        if (maxBytes <= 32L * 1024 * 1024) {
            CastHandler state = stateHandler;
            try {
                // BitmapLoader.checkCancelled runs before the file is opened, after every chunk
                // and before flushing. Anything it throws is caught as the failure and goes
                // through the same cleanup.
                BitmapLoader.checkCancelled(state);
                output = new FileOutputStream(target);
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    BitmapLoader.checkCancelled(state);
                    total += count;
                    // The limit is tested before the chunk is written, so the file never receives
                    // the chunk that crosses 32 MiB. Example: with exactly 32 MiB written, one
                    // more byte pushes the total over and throws.
                    if (total > 32L * 1024 * 1024) {
                        throw new IllegalArgumentException("IMAGE_SOURCE_TOO_LARGE");
                    }
                    output.write(buffer, 0, count);
                }
                BitmapLoader.checkCancelled(state);
                output.flush();
            } catch (Throwable error) {
                failure = error;
            }
            // On success, close errors are ignored once the data has been flushed.
            if (failure == null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
                return total;
            }
        } else {
            failure = new IllegalArgumentException("IMAGE_SOURCE_TOO_LARGE");
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {
            }
        }
        // Deletes the partial file so no later reader sees a truncated image.
        if (target.exists()) {
            target.delete();
        }
        throw sneakyThrow(failure);
    }

    /**
     * Folds the high 32 bits into the low 32 with XOR, the same result as Long.hashCode. Example:
     * 0x1_0000_0001 gives 1 ^ 1 = 0.
     */
    public static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Heap the runtime may still grow into: maxMemory minus the bytes in use, never negative.
     * Example: max 256 MiB, total 100 MiB and free 40 MiB gives 256 - 60 = 196 MiB.
     */
    public static long availableHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        long usedBytes = runtime.totalMemory() - runtime.freeMemory();
        return Math.max(0L, runtime.maxMemory() - usedBytes);
    }

    /**
     * How many image windows to open for a requested count: 1 when none is asked, at most 6, 1 below
     * 32 MiB of free heap and at most 2 below 64 MiB (0 or less means the free heap is unknown).
     */
    public static int effectiveWindowCount(int requested, long availableMemory) {
        // Example: requesting 4 with 50 MiB free gives min(4, 2) = 2, and requesting 0 with
        // unknown memory gives 1.
        int count = requested <= 0 ? 1 : Math.min(6, requested);
        if (availableMemory > 0L && availableMemory < 32L * 1024 * 1024) {
            return 1;
        }
        if (availableMemory > 0L && availableMemory < 64L * 1024 * 1024) {
            return Math.min(count, 2);
        }
        return count;
    }

    /**
     * Derives an identifier by hashing the package name, the Settings.Secure ANDROID_ID and
     * several Build fields into a name-based UUID. nameUUIDFromBytes uses MD5, so identical inputs
     * always give the same UUID without anything being stored. A null context or a failed settings
     * lookup leaves those parts as the fallback package text or empty.
     */
    public static String createDeviceId(Context context) {
        String packageName = context == null ? "unknown.package" : context.getPackageName();
        String androidId = "";
        try {
            if (context != null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ignored) {
            androidId = "";
        }
        // Fields are trimmed, null ones become empty, and all are joined with '|', so each keeps
        // its position in the seed even when missing.
        String seed = "cast-sdk-receiver"
            + '|' + trimValue(packageName)
            + '|' + trimValue(androidId)
            + '|' + trimValue(Build.MANUFACTURER)
            + '|' + trimValue(Build.BRAND)
            + '|' + trimValue(Build.MODEL)
            + '|' + trimValue(Build.DEVICE)
            + '|' + trimValue(Build.PRODUCT);
        if (seed == null || seed.trim().length() == 0) {
            seed = "cast-sdk-receiver-default-device";
        }
        return UUID.nameUUIDFromBytes(seed.trim().getBytes(Charset.forName("UTF-8"))).toString();
    }

    /**
     * Flattens a throwable and its causes into one line of "ClassName message" pairs, used for
     * substring matching. Example: IOException("boom") caused by an EOFException without a message
     * gives "java.io.IOException boom java.io.EOFException ". A null throwable gives the empty
     * string.
     */
    public static String describeCauseChain(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        Throwable current = throwable;
        while (current != null) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(current.getClass().getName()).append(' ');
            if (current.getMessage() != null) {
                builder.append(current.getMessage());
            }
            current = current.getCause();
        }
        return builder.toString();
    }

    /**
     * Both factories build a PlaybackFailure from the given category and code. They differ only in
     * the third constructor argument, 2 here and 1 in newSourceFailure, and mapPlaybackError picks
     * one or the other per rule.
     */
    public static PlaybackFailure newFailure(ErrorCategory category, String errorCode) {
        return new PlaybackFailure(category, errorCode, 2);
    }

    public static PlaybackFailure newSourceFailure(ErrorCategory category, String errorCode) {
        return new PlaybackFailure(category, errorCode, 1);
    }

    /**
     * Classifies a playback throwable in a fixed priority order: released-surface text,
     * missing-resource text, truncated-transfer text, the first non-zero numeric error code on the
     * cause chain, further text patterns, and finally a generic internal failure. Earlier rules
     * win, so a chain mentioning both "response code: 404" and a decoder error maps to
     * MEDIA_SOURCE_UNAVAILABLE. A null throwable gives empty chain text and code 0, so it ends in
     * the generic failure.
     */
    public static PlaybackFailure mapPlaybackError(Throwable throwable) {
        String chainLower = describeCauseChain(throwable).toLowerCase(Locale.ROOT);
        // Matching runs on the lower-cased class names and messages of every throwable in the
        // chain, so a wrapped cause counts just like the top-level exception. Only this rule
        // passes 3 as the third PlaybackFailure argument.
        if (containsAny(chainLower, "surface has been released", "surface has already been released", "surface was abandoned", "invalid surface")) {
            return new PlaybackFailure(ErrorCategory.ROUTE_UNAVAILABLE, "LEGACY_EXO_VIDEO_OUTPUT_SURFACE_RELEASED", 3);
        }
        String lowerMessage = describeCauseChain(throwable).toLowerCase(Locale.ROOT);
        if (containsAny(lowerMessage,
            "response code: 404",
            "response code: 410",
            "http status 404",
            "http status 410",
            "filenotfoundexception",
            "no such file",
            "enoent")) {
            return newSourceFailure(ErrorCategory.SOURCE, "MEDIA_SOURCE_UNAVAILABLE");
        }
        if (containsAny(lowerMessage,
            "unexpected end of stream",
            "unexpected end of input",
            "eofexception",
            "premature eof",
            "content-length mismatch",
            "content length mismatch",
            "content-length exceeded")) {
            return newSourceFailure(ErrorCategory.SOURCE, "MEDIA_SOURCE_INTERRUPTED");
        }
        // First non-zero error code reported along the cause chain.
        int errorCode = 0;
        Throwable current = throwable;
        while (current != null) {
            try {
                // A public getErrorCode() is preferred. If it exists and returns 0, the errorCode
                // field of the same throwable is not consulted and the loop moves on to the cause.
                // The field is read only when the method is missing or throws.
                Method method = current.getClass().getMethod("getErrorCode");
                Object value = method.invoke(current);
                int code = value instanceof Number ? ((Number) value).intValue() : 0;
                if (code != 0) {
                    errorCode = code;
                    break;
                }
            } catch (Throwable ignored) {
                try {
                    Field field = current.getClass().getField("errorCode");
                    Object value = field.get(current);
                    int code = value instanceof Number ? ((Number) value).intValue() : 0;
                    if (code != 0) {
                        errorCode = code;
                        break;
                    }
                } catch (Throwable ignoredToo) {
                }
            }
            current = current.getCause();
        }
        if (errorCode == 5001 || errorCode == 5002) {
            return newFailure(ErrorCategory.ROUTE_UNAVAILABLE, "LEGACY_EXO_AUDIO_OUTPUT_FAILED");
        }
        if (errorCode == 7000 || errorCode == 7001) {
            return newFailure(ErrorCategory.ROUTE_UNAVAILABLE, "LEGACY_EXO_VIDEO_OUTPUT_FAILED");
        }
        // Codes not listed here fall through to the text rules below.
        switch (errorCode) {
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2007:
            case 2008:
                return newSourceFailure(ErrorCategory.NETWORK, "LEGACY_EXO_NETWORK_FAILED");
            case 3001:
            case 3002:
                return newSourceFailure(ErrorCategory.PLAYER_INTERNAL, "LEGACY_EXO_MALFORMED_SOURCE");
            case 3003:
            case 3004:
                return newFailure(ErrorCategory.FORMAT_UNSUPPORTED, "LEGACY_EXO_PARSING_UNSUPPORTED");
            case 4001:
                return newFailure(ErrorCategory.DECODE, "LEGACY_EXO_DECODER_INIT_FAILED");
            case 4002:
                return newFailure(ErrorCategory.DECODE, "LEGACY_EXO_DECODER_QUERY_FAILED");
            case 4003:
                return newFailure(ErrorCategory.DECODE, "LEGACY_EXO_DECODING_FAILED");
            case 4004:
                return newFailure(ErrorCategory.FORMAT_UNSUPPORTED, "LEGACY_EXO_FORMAT_EXCEEDS_CAPABILITIES");
            case 4005:
                return newFailure(ErrorCategory.FORMAT_UNSUPPORTED, "LEGACY_EXO_FORMAT_UNSUPPORTED");
            default:
        }
        // Text fallbacks for chains that expose no usable code. Decoder and format patterns are
        // checked before network ones, so a chain saying both "decoder error" and "timed out" maps
        // to a decode failure.
        String lower = describeCauseChain(throwable).toLowerCase(Locale.ROOT);
        if (containsAny(lower,
            "decoderinitializationexception",
            "mediacodecdecoderexception",
            "mediacodecvideodecoderexception",
            "mediacodecaudiodecoderexception",
            "decoder init failed",
            "decoder initialization failed",
            "decoder failed",
            "decoder error",
            "decoding failed")) {
            return newFailure(ErrorCategory.DECODE, "LEGACY_EXO_DECODING_FAILED");
        }
        if (containsAny(lower,
            "format unsupported",
            "unsupported format",
            "no suitable decoder",
            "exceeds capabilities",
            "unsupported payload")) {
            return newFailure(ErrorCategory.FORMAT_UNSUPPORTED, "LEGACY_EXO_FORMAT_UNSUPPORTED");
        }
        if (containsAny(lower, "audiotrack init failed", "audiotrack write failed")) {
            return newFailure(ErrorCategory.ROUTE_UNAVAILABLE, "LEGACY_EXO_AUDIO_OUTPUT_FAILED");
        }
        if (containsAny(lower, "videoframeprocessor", "video frame processing failed")) {
            return newFailure(ErrorCategory.ROUTE_UNAVAILABLE, "LEGACY_EXO_VIDEO_OUTPUT_FAILED");
        }
        if (containsAny(lower,
            "httpdatasource",
            "connectexception",
            "unknownhostexception",
            "sockettimeoutexception",
            "socketexception",
            "failed to connect",
            "connection refused",
            "connection reset",
            "network is unreachable",
            "no route to host",
            "broken pipe",
            "rtspudpunsupportedtransportexception",
            "rtspplaybackexception",
            "setup 461",
            "first packet timeout",
            "startup timeout",
            "source unreachable",
            "timed out",
            "econnrefused",
            "enetunreach")) {
            return newSourceFailure(ErrorCategory.NETWORK, "LEGACY_EXO_NETWORK_FAILED");
        }
        // Any remaining chain that mentions "malformed" becomes a source-side internal failure;
        // everything else gets the generic code.
        if (lower.contains("malformed")) {
            return newSourceFailure(ErrorCategory.PLAYER_INTERNAL, "LEGACY_EXO_MALFORMED_SOURCE");
        }
        return newSourceFailure(ErrorCategory.PLAYER_INTERNAL, "LEGACY_EXO_PLAYBACK_FAILED");
    }

    /**
     * Finds the package that provides WebView. On API 26 and later the public
     * WebView.getCurrentWebViewPackage answers directly, and below 21 there is no answer. On 21 to
     * 25 it first asks WebViewHelper.fetchPackageInfo, then reads the provider package name from
     * hidden framework classes by reflection and resolves it through PackageManager. Null is
     * returned whenever a step fails.
     */
    public static PackageInfo getWebViewPackageInfo(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            return WebView.getCurrentWebViewPackage();
        }
        int helperLevel = WebViewHelper.apiLevel;
        if (sdkInt < 21) {
            return null;
        }
        PackageInfo packageInfo;
        if (sdkInt >= 26) {
            packageInfo = WebViewPackageApi.getCurrentPackage();
        } else {
            try {
                packageInfo = WebViewHelper.fetchPackageInfo();
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                packageInfo = null;
            }
        }
        if (packageInfo != null) {
            return packageInfo;
        }
        String webViewProviderPackageName;
        try {
            // API 21 to 23 expose the name on WebViewFactory, later levels on
            // WebViewUpdateService. Both are hidden classes reached only through reflection, so
            // any lookup failure returns null.
            if (sdkInt >= 21 && sdkInt <= 23) {
                Class<?> clazz = Class.forName("android.webkit.WebViewFactory");
                Method method = clazz.getMethod("getWebViewPackageName");
                webViewProviderPackageName = (String) method.invoke(null);
            } else {
                Class<?> clazz = Class.forName("android.webkit.WebViewUpdateService");
                Method method = clazz.getMethod("getCurrentWebViewPackageName");
                webViewProviderPackageName = (String) method.invoke(null);
            }
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        }
        if (webViewProviderPackageName == null) {
            return null;
        }
        // context is used only here. A NameNotFoundException leaves packageInfo null, and that
        // null is returned.
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(webViewProviderPackageName, 0);
            return packageInfo;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    /**
     * Obtains the WebView provider's support-library factory as an InvocationHandler, which needs
     * the class loader of the WebView provider. From API 28 WebViewLoaderSupport supplies that
     * loader; earlier, it comes from the provider object returned by the hidden static
     * WebView.getFactory. The glue class is then loaded through that loader without being
     * initialised, and its static factory method is invoked.
     */
    public static InvocationHandler loadWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader factoryClassLoader;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            factoryClassLoader = WebViewLoaderSupport.resolveLoader();
        } else {
            Object webViewFactoryObject;
            try {
                // getFactory is not public, so it is looked up as a declared method and made
                // accessible. Reflection failures here become RuntimeException, while failures in
                // the final lookup propagate as the declared checked exceptions.
                Method method = WebView.class.getDeclaredMethod("getFactory");
                method.setAccessible(true);
                webViewFactoryObject = method.invoke(null);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            factoryClassLoader = webViewFactoryObject.getClass().getClassLoader();
        }

        return (InvocationHandler) Class
            .forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, factoryClassLoader)
            .getDeclaredMethod("createWebViewProviderFactory")
            .invoke(null);
    }

    /**
     * Builds an RTSP recovery policy from whichever policy class the linked player library
     * provides, trying three class names in order. For each, a $Builder is created and configured
     * through optional setters, and build is called only when the required setters all succeed.
     * preferCompleteFrame zeroes every backlog and wait-for-IDR threshold, disables both recovery
     * signals and raises the TCP reorder wait from 2 to 30 ms. Returns null when no class yields a
     * policy.
     */
    public static Object createRtspRecoveryPolicy(long resetThresholdMs, boolean waitForIdr, boolean preferCompleteFrame) {
        String[] candidateClasses = new String[] {
            "com.google.android.exoplayer2.source.rtsp.RtpRecoveryPolicy",
            "com.google.android.exoplayer2.source.rtsp.RtspRecoveryPolicy",
            "com.google.android.exoplayer2.source.rtsp.RtspBacklogRecoveryPolicy"
        };
        for (String className : candidateClasses) {
            Object policy = null;
            try {
                Class<?> builderClass = Class.forName(className + "$Builder");
                Object builder = builderClass.getConstructor().newInstance();
                // The first eight setters are optional: their results are ignored, so a builder
                // lacking them still builds.
                invokeMethodQuietly(builder, "setEnabled", boolean.class, true);
                invokeMethodQuietly(builder, "setTcpInterleavedBacklogWarnMs", long.class, preferCompleteFrame ? 0L : 150L);
                invokeMethodQuietly(builder, "setTcpInterleavedBacklogResetMs", long.class, preferCompleteFrame ? 0L : 300L);
                invokeMethodQuietly(builder, "setTcpInterleavedBacklogResetPackets", int.class, preferCompleteFrame ? 0 : 240);
                invokeMethodQuietly(builder, "setRtpReorderBacklogWarnMs", long.class, preferCompleteFrame ? 0L : 100L);
                invokeMethodQuietly(builder, "setRtpReorderBacklogResetMs", long.class, preferCompleteFrame ? 0L : 200L);
                invokeMethodQuietly(builder, "setRtpReorderBacklogResetPackets", int.class, preferCompleteFrame ? 0 : 240);
                invokeMethodQuietly(builder, "setWaitForIdrTimeoutMs", long.class, preferCompleteFrame ? 0L : 800L);
                // From here the results are combined into applied. The &= operator still evaluates
                // every call, so later setters run even after one fails, but any single failure
                // prevents build.
                boolean applied = invokeMethodQuietly(builder, "setTcpInterleavedRtpReorderWaitMs", long.class, preferCompleteFrame ? 30L : 2L);
                applied &= invokeMethodQuietly(builder, "setUdpRtpReorderWaitMs", long.class, 30L);
                applied &= invokeMethodQuietly(builder, "setRtpActivityNotificationIntervalMs", long.class, 500L);
                applied &= invokeMethodQuietly(builder, "setMediaPeriodRecoverySignalEnabled", boolean.class, !preferCompleteFrame);
                applied &= invokeMethodQuietly(builder, "setSampleQueueBacklogRecoverySignalEnabled", boolean.class, !preferCompleteFrame);
                applied &= invokeMethodQuietly(builder, "setSampleQueueBacklogRecoveryThresholdMs", long.class, resetThresholdMs);
                // The two initial wait-for-IDR setters run only when waitForIdr is set and
                // everything before them succeeded, and their results also gate build.
                if (waitForIdr && applied) {
                    applied &= invokeMethodQuietly(builder, "setInitialWaitForIdr", boolean.class, true);
                    applied &= invokeMethodQuietly(builder, "setInitialWaitForIdrAfterSeek", boolean.class, true);
                }
                if (applied) {
                    policy = builderClass.getMethod("build").invoke(builder);
                }
            } catch (Throwable ignored) {
                policy = null;
            }
            if (policy != null) {
                return policy;
            }
            // With no built policy, and only when neither option is requested, the class's static
            // LOW_LATENCY field, then LOW_LATENCY_DEFAULT, serves as a ready-made policy before
            // the next class name is tried.
            if (!waitForIdr && !preferCompleteFrame) {
                try {
                    Class<?> policyClass = Class.forName(className);
                    Object lowLatency = policyClass.getField("LOW_LATENCY").get(null);
                    if (lowLatency != null) {
                        return lowLatency;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Class<?> policyClass = Class.forName(className);
                    Object defaultPolicy = policyClass.getField("LOW_LATENCY_DEFAULT").get(null);
                    if (defaultPolicy != null) {
                        return defaultPolicy;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Builds a DataSpec for a byte range of a segment. The URI is rangedUri's reference resolved
     * against baseUrl, and position and length come from rangedUri. The cache key is the
     * representation's own key when present; otherwise it is the reference resolved against the
     * first entry of baseUrls, which must then exist. NotifyQueue only holds these fields until
     * the DataSpec constructor call.
     */
    public static DataSpec buildDataSpec(ManifestInfo representation, String baseUrl, SeekPoints rangedUri, int flags) {
        NotifyQueue dataSpecBuilder = new NotifyQueue(1);
        dataSpecBuilder.uri = PlayerSupport.resolveToUri(baseUrl, rangedUri.referenceUri);
        dataSpecBuilder.position = rangedUri.start;
        dataSpecBuilder.length = rangedUri.length;
        String cacheKey = representation.getCacheKey();
        // The fallback key does not depend on the baseUrl argument, so the same range fetched
        // through different base URLs shares one cache key.
        dataSpecBuilder.key = cacheKey == null
            ? PlayerSupport.resolveToUri(((TrackOption) representation.baseUrls.get(0)).url, rangedUri.referenceUri).toString()
            : cacheKey;
        dataSpecBuilder.flags = flags;
        dataSpecBuilder.headers = LogHolder.copyOf(null);
        Assertions.checkNotNull((Uri) dataSpecBuilder.uri, "The uri must be set.");
        return new DataSpec((Uri) dataSpecBuilder.uri, 1, null, (Map) dataSpecBuilder.headers, dataSpecBuilder.position,
            dataSpecBuilder.length, dataSpecBuilder.key, dataSpecBuilder.flags);
    }

    /**
     * Lays out a 16-byte big-endian header: two fixed bytes, the 16-bit value 3, the timestamp,
     * the ssrc, then marker and sequenceNumber, each truncated to 16 bits. Example: sequenceNumber
     * 70000 is stored as 70000 - 65536 = 4464.
     */
    public static byte[] buildRtpHeader(int timestamp, int ssrc, int marker, int sequenceNumber) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put((byte) 0x81);
        buffer.put((byte) 0xCD);
        buffer.putShort((short) 3);
        buffer.putInt(timestamp);
        buffer.putInt(ssrc);
        buffer.putShort((short) marker);
        buffer.putShort((short) sequenceNumber);
        return buffer.array();
    }

    /** Queues one sample into the codec: 1 when queued, 2 when no input buffer is free, 3 when dropped. */
    public static int queueInputSample(CodecChannel codec, CodecConfig sample, long timeoutUs, int keyFrameFlags) {
        // An empty payload is dropped before any codec input buffer is dequeued, so no buffer
        // index is held.
        byte[] data = sample.sps;
        if (data.length == 0) {
            return 3;
        }
        int index = codec.dequeueInput(timeoutUs);
        if (index < 0) {
            return 2;
        }
        // Every dequeued index is queued back on every path, with zero length when no data is
        // written, so the codec never loses an input buffer.
        ByteBuffer buffer = codec.getInputBufferAt(index);
        // The buffer must hold the whole sample. The cast to Buffer binds clear() to the method
        // declared on java.nio.Buffer, and clear resets position and limit before writing.
        if (buffer != null && buffer.capacity() >= data.length) {
            ((Buffer) buffer).clear();
            if (buffer.remaining() < data.length) {
                codec.queueInput(index, 0, 0, sample.durationUs);
                return 3;
            }
            buffer.put(data);
            // Key-frame flags are passed only for samples marked annexB; all others are queued
            // with flags 0.
            codec.queueInput(index, data.length, sample.annexB ? keyFrameFlags : 0, sample.durationUs);
            return 1;
        }
        codec.queueInput(index, 0, 0, sample.durationUs);
        return 3;
    }

    /** Validates a frame header against the stream metadata and its trailing CRC-8. */
    public static boolean checkFrameHeader(ByteHolder data, StreamMetadata metadata, int frameStartMarker, SampleNumberHolder sampleNumberHolder) {
        // Reading advances data.position through the header. When the check fails, the position is
        // left wherever reading stopped, so a caller scanning for frames must reset it.
        int frameStartPosition = data.position;
        long frameHeader = data.readUnsignedInt();
        // The upper 16 bits must equal frameStartMarker, and the lowest bit of that marker selects
        // variable block size.
        long marker = frameHeader >>> 16;
        if (marker != frameStartMarker) {
            return false;
        }
        boolean variableBlockSize = (marker & 1L) == 1L;
        // The remaining 16 header bits hold 4 bits of block size key, 4 bits of sample rate key, 4
        // bits of channel key, a 3-bit sample-size key and one reserved bit that must be zero.
        int blockSizeKey = (int) (frameHeader >> 12 & 0xFL);
        int sampleRateKey = (int) (frameHeader >> 8 & 0xFL);
        int channelKey = (int) (frameHeader >> 4 & 0xFL);
        int bitsPerSampleKey = (int) (frameHeader >> 1 & 7L);
        boolean reservedBit = (frameHeader & 1L) == 1L;
        // Channel keys 0 to 7 must equal the channel count minus one, so key 1 means 2 channels.
        // Keys 8 to 10 are accepted only for 2 channels, and higher keys never. Sample-size key 0
        // defers to the metadata; any other key must match it exactly.
        if ((channelKey <= 7 ? channelKey == metadata.channels - 1 : channelKey <= 10 && metadata.channels == 2)
            && (bitsPerSampleKey == 0 || bitsPerSampleKey == metadata.bitsPerSampleKey) && !reservedBit) {
            long number;
            try {
                // An invalid coded number surfaces as NumberFormatException and rejects the frame.
                number = data.readUtf8EncodedLong();
            } catch (NumberFormatException e) {
                return false;
            }
            // A fixed-block-size stream codes a frame index, so it is scaled by the maximum block
            // size: frame 10 with 4096-sample blocks starts at sample 40960.
            sampleNumberHolder.sampleNumber = variableBlockSize ? number : number * metadata.maxBlockSize;
            // Block size keys 6 and 7 read extra bytes from data here, which must happen before
            // the sample-rate bytes that follow them in the header.
            int blockSize = resolveFrameSetting(blockSizeKey, data);
            if (blockSize != -1 && blockSize <= metadata.maxBlockSize) {
                // Sample rate key 0 takes the rate from metadata, and keys 1 to 11 must equal the
                // metadata's key. Key 12 reads one byte in kHz (48 gives 48000), 13 one short in
                // Hz, and 14 one short in tens of Hz (4410 gives 44100). Key 15 rejects the frame.
                if (sampleRateKey != 0) {
                    if (sampleRateKey <= 11) {
                        if (sampleRateKey != metadata.sampleRateKey) {
                            return false;
                        }
                    } else {
                        int sampleRate = metadata.sampleRate;
                        if (sampleRateKey == 12) {
                            if (data.readUnsignedByte() * 1000 != sampleRate) {
                                return false;
                            }
                        } else {
                            if (sampleRateKey > 14) {
                                return false;
                            }
                            int value = data.readUnsignedShort();
                            if ((sampleRateKey == 14 ? value * 10 : value) != sampleRate) {
                                return false;
                            }
                        }
                    }
                }
                int expectedCrc = data.readUnsignedByte();
                int end = data.position;
                byte[] bytes = data.data;
                int sdkInt = Util.SDK_INT;
                int crc = 0;
                // The CRC-8 covers every header byte from the frame start up to, but not
                // including, the CRC byte itself, hence end - 1.
                for (int index = frameStartPosition; index < end - 1; index++) {
                    crc = Util.CRC8_TABLE[crc ^ bytes[index] & 0xFF];
                }
                return expectedCrc == crc;
            }
        }
        return false;
    }

    /**
     * Serialises the batch's metadata rather than its events into a compact JSON string: schema
     * version, id, creation time, source, plaintext schema and content type, and the encryption
     * algorithm, key id and nonce. Android's JSONObject keeps insertion order, so reordering the
     * puts changes the produced string. JSON failures are rethrown as IllegalStateException.
     */
    public static String encodeBatchAad(EncryptedEventBatch batch) {
        try {
            JSONObject object = new JSONObject();
            object.put("schemaVersion", batch.schemaVersion);
            object.put("batchId", batch.batchId);
            object.put("createdAt", batch.createdAt);
            object.put("source", encodeSource(batch.source));
            PlaintextMetadata plaintext = batch.plaintext;
            JSONObject plaintextObject = new JSONObject();
            plaintextObject.put("schemaVersion", plaintext.schemaVersion);
            plaintextObject.put("contentType", plaintext.contentType);
            object.put("plaintext", plaintextObject);
            EncryptionHeader encryption = batch.encryption;
            JSONObject encryptionObject = new JSONObject();
            encryptionObject.put("alg", encryption.alg);
            encryptionObject.put("keyId", encryption.keyId);
            encryptionObject.put("nonce", encryption.nonce);
            object.put("encryption", encryptionObject);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("failed to encode encrypted batch aad", e);
        }
    }

    /**
     * Values go in unchecked. org.json's put with a null value removes the key, so a null field is
     * simply absent from the output.
     */
    public static JSONObject encodeSource(SourceInfo source) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("appId", source.appId);
        object.put("product", source.product);
        object.put("sdkName", source.sdkName);
        object.put("sdkVersion", source.sdkVersion);
        object.put("environment", source.environment);
        return object;
    }

    /**
     * Encodes an event batch and each of its envelopes into the JSON upload shape, using fixed
     * batch and envelope schema strings. Required source fields of the batch and of each envelope
     * go through Assertions.checkNotNull before being written. platform is written as is, and
     * appVersion and userId appear only when non-null. Consent is always written as analytics and
     * diagnostics true, with an empty redactedFields array.
     */
    public static JSONObject encodeEventBatch(EventBatch batch) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("schemaVersion", "pritetia.event-batch.v1");
        object.put("batchId", batch.batchId);
        object.put("createdAt", batch.createdAt);
        Source batchSource = batch.source;
        String appId = batchSource.appId;
        String product = batchSource.product;
        String sdkName = batchSource.sdkName;
        String sdkVersion = batchSource.sdkVersion;
        String environment = batchSource.environment;
        Assertions.checkNotNull(appId, "source.appId");
        Assertions.checkNotNull(product, "source.product");
        Assertions.checkNotNull(sdkName, "source.sdkName");
        Assertions.checkNotNull(sdkVersion, "source.sdkVersion");
        Assertions.checkNotNull(environment, "source.environment");
        JSONObject sourceObject = new JSONObject();
        sourceObject.put("appId", appId);
        sourceObject.put("product", product);
        sourceObject.put("sdkName", sdkName);
        sourceObject.put("sdkVersion", sdkVersion);
        sourceObject.put("environment", environment);
        object.put("source", sourceObject);
        object.put("eventCount", batch.eventCount);
        object.put("compression", batch.compression);
        JSONArray events = new JSONArray();
        for (EventEnvelope envelope : (List<EventEnvelope>) batch.events) {
            JSONObject envelopeObject = new JSONObject();
            envelopeObject.put("schemaVersion", "pritetia.event-envelope.v1");
            envelopeObject.put("catalogVersion", envelope.catalogVersion);
            envelopeObject.put("eventId", envelope.eventId);
            envelopeObject.put("occurredAt", envelope.occurredAt);
            envelopeObject.put("collectedAt", envelope.collectedAt);
            Source eventSource = envelope.source;
            String eventAppId = eventSource.appId;
            String eventProduct = eventSource.product;
            String eventSdkName = eventSource.sdkName;
            String eventSdkVersion = eventSource.sdkVersion;
            String eventEnvironment = eventSource.environment;
            Assertions.checkNotNull(eventAppId, "source.appId");
            Assertions.checkNotNull(eventProduct, "source.product");
            Assertions.checkNotNull(eventSdkName, "source.sdkName");
            Assertions.checkNotNull(eventSdkVersion, "source.sdkVersion");
            Assertions.checkNotNull(eventEnvironment, "source.environment");
            JSONObject eventSourceObject = new JSONObject();
            eventSourceObject.put("appId", eventAppId);
            eventSourceObject.put("product", eventProduct);
            eventSourceObject.put("sdkName", eventSdkName);
            eventSourceObject.put("sdkVersion", eventSdkVersion);
            eventSourceObject.put("environment", eventEnvironment);
            eventSourceObject.put("platform", eventSource.platform);
            String appVersion = eventSource.appVersion;
            if (appVersion != null) {
                eventSourceObject.put("appVersion", appVersion);
            }
            envelopeObject.put("source", eventSourceObject);
            JSONObject identityObject = new JSONObject();
            Identity identity = envelope.identity;
            identityObject.put("anonymousId", identity.anonymousId);
            identityObject.put("deviceId", identity.deviceId);
            String userId = identity.userId;
            if (userId != null) {
                identityObject.put("userId", userId);
            }
            envelopeObject.put("identity", identityObject);
            JSONObject sessionObject = new JSONObject();
            SessionInfo session = envelope.session;
            sessionObject.put("sessionId", session.sessionId);
            sessionObject.put("startedAt", session.startedAt);
            // The session's generation field is written under the name sequence.
            sessionObject.put("sequence", session.generation);
            envelopeObject.put("session", sessionObject);
            JSONObject eventObject = new JSONObject();
            eventObject.put("name", envelope.name);
            eventObject.put("category", envelope.category);
            JSONObject propertiesObject = new JSONObject();
            // Null property values become JSONObject.NULL, because put with a plain null would
            // drop the key instead of keeping an explicit null.
            for (Map.Entry entry : (Set<Map.Entry>) (Set) envelope.properties.entrySet()) {
                Object value = entry.getValue();
                String key = (String) entry.getKey();
                if (value == null) {
                    value = JSONObject.NULL;
                }
                propertiesObject.put(key, value);
            }
            eventObject.put("properties", propertiesObject);
            envelopeObject.put("event", eventObject);
            JSONObject privacyObject = new JSONObject();
            privacyObject.put("privacyClass", envelope.privacyClass);
            JSONObject consentObject = new JSONObject();
            consentObject.put("analytics", true);
            consentObject.put("diagnostics", true);
            privacyObject.put("consent", consentObject);
            privacyObject.put("redactedFields", new JSONArray());
            envelopeObject.put("privacy", privacyObject);
            events.put(envelopeObject);
        }
        object.put("events", events);
        return object;
    }

    /** Block size in samples for the frame header's block size key, or -1 for a reserved key. */
    public static int resolveFrameSetting(int val, ByteHolder buffer) {
        // Keys 2 to 5 double from 576 (key 4 gives 576 << 2 = 2304), and keys 8 to 15 double from
        // 256 (key 10 gives 1024). Keys 6 and 7 store the size minus one in one or two following
        // bytes, so key 6 covers 1 to 256. Key 0 gives -1.
        switch (val) {
            case 1 -> {
                return 192;
            }
            case 2, 3, 4, 5 -> {
                return 576 << (val - 2);
            }
            case 6 -> {
                return buffer.readUnsignedByte() + 1;
            }
            case 7 -> {
                return buffer.readUnsignedShort() + 1;
            }
            case 8, 9, 10, 11, 12, 13, 14, 15 -> {
                return 256 << (val - 8);
            }
            default -> {
                return -1;
            }
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. The cast to the type variable is
     * erased, so the compiler accepts it and the original object is thrown unchanged at run time.
     * It never returns; the RuntimeException return type only lets callers write throw
     * sneakyThrow(e) so flow analysis sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Whether an event recorded for startPositionUs still belongs to the session's current one. */
    public static boolean isPositionMatch(long startPositionUs, long currentSessionId) {
        return startPositionUs == currentSessionId;
    }

    /** The name of an RTP transport mode: 1 UDP, 2 TCP (interleaved); anything else is unknown. */
    public static String transportName(int transportMode) {
        switch (transportMode) {
            case 1:
                return "udp";
            case 2:
                return "tcp";
            default:
                return "unknown";
        }
    }

    /**
     * The width and height a photo's own header declares (PNG, GIF, BMP, WebP, JPEG), read from the
     * first bytes only; 0x0 when the format is unknown or the header is cut short.
     */
    public static Resolution probeImageDimensions(InputStream in) throws IOException {
        // The 64-byte buffer and mark limit let the probed header be re-read after reset. One read
        // may return fewer than 30 bytes, or -1 on an empty stream, so each format check demands
        // enough bytes in n; with -1 every check fails and 0x0 is returned.
        DataInputStream s = new DataInputStream(new BufferedInputStream(in, 64));
        byte[] h = new byte[30];
        s.mark(64);
        int n = s.read(h, 0, 30);
        s.reset();
        if (n >= 24 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
            // PNG width and height are big-endian at offsets 16 and 20, the same positions
            // readImageSize uses.
            return new Resolution(be32(h, 16), be32(h, 20), false);
        }
        if (n >= 10 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
            // GIF stores the logical screen width and height little-endian at offsets 6 and 8.
            return new Resolution(le16(h, 6), le16(h, 8), false);
        }
        if (n >= 26 && h[0] == 'B' && h[1] == 'M') {
            // BMP keeps width and height as little-endian 32-bit values at offsets 18 and 22. A
            // negative height marks top-down row order, hence the absolute value.
            return new Resolution(le32(h, 18), Math.abs(le32(h, 22)), false);
        }
        if (n >= 30 && h[0] == 'R' && h[1] == 'I' && h[8] == 'W' && h[9] == 'E' && h[12] == 'V' && h[13] == 'P' && h[14] == '8') {
            // The tag character after VP8 picks the layout. A space means 14-bit sizes at offsets
            // 26 and 28; L means two 14-bit minus-one sizes packed at offset 21; X means 24-bit
            // minus-one sizes at offsets 24 and 27. Any other tag falls through to the JPEG check,
            // which fails and gives 0x0.
            if (h[15] == ' ') {
                return new Resolution(le16(h, 26) & 0x3FFF, le16(h, 28) & 0x3FFF, false);
            }
            if (h[15] == 'L') {
                // Example: a low 14-bit field of 1919 and a next field of 1079 give 1920 by 1080.
                int b = le32(h, 21);
                return new Resolution((b & 0x3FFF) + 1, ((b >> 14) & 0x3FFF) + 1, false);
            }
            if (h[15] == 'X') {
                return new Resolution(1 + (le32(h, 24) & 0xFFFFFF), 1 + (le16(h, 27) | ((h[29] & 0xFF) << 16)), false);
            }
        }
        if (n >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8) {
            try {
                // Skips the two start bytes already seen in the header, since reset rewound the
                // stream.
                s.skipBytes(2);
                while (true) {
                    int m = s.readUnsignedByte();
                    // Unlike readImageSize, a non-0xFF byte where a marker is expected ends the
                    // scan with 0x0 instead of being skipped.
                    if (m != 0xFF) {
                        break;
                    }
                    int marker = s.readUnsignedByte();
                    while (marker == 0xFF) {
                        marker = s.readUnsignedByte();
                    }
                    if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                        continue;
                    }
                    int len = s.readUnsignedShort();
                    // Marker codes 0xC0 to 0xCF, except 0xC4, 0xC8 and 0xCC, hold the frame size:
                    // one skipped byte, then height, then width as big-endian shorts.
                    if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                        s.readUnsignedByte();
                        int height = s.readUnsignedShort();
                        int width = s.readUnsignedShort();
                        return new Resolution(width, height, false);
                    }
                    // len counts its own two bytes, so len - 2 skips exactly the segment body.
                    s.skipBytes(len - 2);
                }
            } catch (EOFException e) {
                // Running out of data inside the segment walk reports 0x0 instead of throwing.
                return new Resolution(0, 0, false);
            }
        }
        return new Resolution(0, 0, false);
    }

    /**
     * Big-endian 32-bit read, with the same arithmetic as readBigEndianIntAt.
     */
    private static int be32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    /**
     * Unsigned little-endian 16-bit read: bytes 0x34 0x12 give 0x1234.
     */
    private static int le16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read built from two 16-bit halves: bytes 01 02 03 04 give 0x04030201.
     */
    private static int le32(byte[] b, int o) {
        return le16(b, o) | (le16(b, o + 2) << 16);
    }

    /**
     * Whether the player should ask for per-frame metadata callbacks: config 1 forces them on, 2
     * forces them off; otherwise only video-carrying media of protocol 2 (the live RTSP mirror,
     * where render timing feeds the latency gates) wants them.
     */
    public static boolean supportsFrameMetadata(int protocol, MediaType mediaType, int config) {
        if (config == 1) {
            return true;
        }
        if (config == 2) {
            return false;
        }
        boolean video = mediaType == MediaType.VIDEO || mediaType == MediaType.HLS || mediaType == MediaType.RTSP;
        return protocol == 2 && video;
    }
}
