package app.castplayer;

import android.net.Uri;
import android.os.Bundle;
import android.os.Trace;
import android.util.Log;

import app.media.MediaSession;

import com.google.android.exoplayer2.Bundleable;

import java.util.ArrayList;
import java.util.List;

/** Argument and state checks, trace sections, logging and file-type hints of the player. */
public final class Assertions {

    /** The Annex-B start code put before each NAL unit. */
    public static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    private Assertions() {
    }

    public static void check(boolean expression) {
        checkArgument(expression);
    }

    public static void checkArgument(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static <T> T checkStateNotNull(T reference) {
        if (reference == null) {
            throw new IllegalStateException();
        }
        return reference;
    }

    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }

    public static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logFailure(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * The container type that a MIME type names: 0 AC-3, 1 AC-4, 2 ADTS, 7 MP3, 8 MP4, 11 TS,
     * 13 WebVTT, 14 JPEG; -1 when unknown or null.
     */
    public static int trackTypeFromMime(String mimeType) {
        if (mimeType == null) {
            return -1;
        }
        int semicolon = mimeType.indexOf(';');
        String mime = (semicolon == -1 ? mimeType : mimeType.substring(0, semicolon)).trim().toLowerCase(java.util.Locale.US);
        switch (mime) {
            case "audio/ac3": case "audio/eac3": case "audio/eac3-joc": return 0;
            case "audio/ac4": return 1;
            case "audio/mp4a-latm": case "audio/aac": return 2;
            case "audio/mpeg": return 7;
            case "video/mp4": case "audio/mp4": case "application/mp4": return 8;
            case "video/mp2t": return 11;
            case "text/vtt": return 13;
            case "image/jpeg": return 14;
            default: return -1;
        }
    }

    /** The container type that a URI's file extension names, as {@link #trackTypeFromMime}. */
    public static int trackTypeFromUri(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return -1;
        }
        name = name.toLowerCase(java.util.Locale.US);
        if (name.endsWith(".ac3") || name.endsWith(".ec3")) return 0;
        if (name.endsWith(".ac4")) return 1;
        if (name.endsWith(".adts") || name.endsWith(".aac")) return 2;
        if (name.endsWith(".mp3")) return 7;
        if (name.endsWith(".mp4") || name.endsWith(".m4a") || name.endsWith(".m4v") || name.endsWith(".m4s")
                || name.endsWith(".cmfv") || name.endsWith(".cmfa") || name.startsWith(".mp4", name.length() - 5)) return 8;
        if (name.endsWith(".ts") || name.startsWith(".ts", name.length() - 4)) return 11;
        if (name.endsWith(".vtt") || name.endsWith(".webvtt")) return 13;
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return 14;
        return -1;
    }

    /** Rebuilds each bundle with the creator, in order, into a read-only list. */
    public static MediaSession fromBundleList(Bundleable.Creator creator, List<Bundle> bundles) {
        List<Bundleable> items = new ArrayList<>(bundles.size());
        for (Bundle bundle : bundles) {
            items.add(creator.e(checkNotNull(bundle)));
        }
        return new MediaSession<>(items);
    }
}
