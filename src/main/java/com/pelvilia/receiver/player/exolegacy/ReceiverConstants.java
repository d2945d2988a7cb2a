/*
 * Static helpers for the receiver: name-to-code lookups, code-to-name lookups, fixed delay tables,
 * a signal-level bucketer, and small string, builder and map shortcuts. Codes start at 1. An
 * unknown name throws IllegalArgumentException. An unknown code either throws NullPointerException
 * through throw null or yields the four-letter string "null", depending on the method.
 * capabilityFromName and capabilityName are inverses over codes 1 to 4.
 */
package com.pelvilia.receiver.player.exolegacy;

import app.castplayer.ByteHolder;
import app.cast.CastLog;
import app.output.PacketSink;

import java.util.HashMap;

public abstract class ReceiverConstants {
    /**
     * Maps each stage name to its code, 1 to 7, by exact, case-sensitive comparison, so "ready" in
     * lower case is rejected. A null name raises NullPointerException.
     */
    public static int updateStageFromName(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("NONE")) {
            return 1;
        }
        if (str.equals("DOWNLOADING")) {
            return 2;
        }
        if (str.equals("READY")) {
            return 3;
        }
        if (str.equals("INSTALLING")) {
            return 4;
        }
        if (str.equals("SESSION_INSTALLING")) {
            return 5;
        }
        if (str.equals("SESSION_CONFIRMING")) {
            return 6;
        }
        if (str.equals("INSTALLED_HOME_PENDING")) {
            return 7;
        }
        throw new IllegalArgumentException("No enum constant com.examplevendor.app.cast.receiver.AppUpdateTransaction.Stage." + str);
    }

    /**
     * Codes 1 to 4 are the same numbering that capabilityName reads back. Null and unknown names
     * fail as in updateStageFromName.
     */
    public static int capabilityFromName(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("WIFI_NAME")) {
            return 1;
        }
        if (str.equals("BACKGROUND_KEEP_ALIVE")) {
            return 2;
        }
        if (str.equals("OVERLAY")) {
            return 3;
        }
        if (str.equals("NOTIFICATION")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant com.examplevendor.app.cast.receiver.PermissionCoordinator.Capability." + str);
    }

    /**
     * Phase codes 1 to 4, with the same null and unknown-name failures as the other name lookups.
     */
    public static int permissionPhaseFromName(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("IDLE")) {
            return 1;
        }
        if (str.equals("EXPLAINING")) {
            return 2;
        }
        if (str.equals("WAITING_RUNTIME_PERMISSION")) {
            return 3;
        }
        if (str.equals("WAITING_SYSTEM_SETTINGS")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant com.examplevendor.app.cast.receiver.PermissionCoordinator.Phase." + str);
    }

    /**
     * Only reorders the arguments, so the int comes first in the sampleData call.
     */
    public static void putToSink(PacketSink packetSink, ByteHolder byteHolder, int i) {
        packetSink.sampleData(i, byteHolder);
    }

    // Buckets a value in (-127, 0] into levels 2..5; anything outside that range is level 1.
    public static int signalLevel(int i) {
        if (i <= -127 || i > 0) return 1;
        // The checks run from the strongest bucket down, so -55 gives 5, -60 gives 4, -70 gives 3,
        // and -80 or -126 gives 2.
        if (i >= -55) return 5;
        if (i >= -67) return 4;
        if (i >= -75) return 3;
        return 2;
    }

    /**
     * Passes 1 and 2 through unchanged. Any other value raises a NullPointerException from throw
     * null.
     */
    public static int requireOneOrTwo(int i) {
        switch (i) {
            case 1: return 1;
            case 2: return 2;
            default: throw null;
        }
    }

    /**
     * Codes 1, 2 and 3 map to 0, 500 and 1500. The delay tables below share this shape and also
     * throw NullPointerException for any other code.
     */
    public static int delayMsUpTo1500(int i) {
        switch (i) {
            case 1: return 0;
            case 2: return 500;
            case 3: return 1500;
            default: throw null;
        }
    }

    /**
     * Codes 1 to 3 map to 0, 300 and 500.
     */
    public static int delayMsUpTo500(int i) {
        switch (i) {
            case 1: return 0;
            case 2: return 300;
            case 3: return 500;
            default: throw null;
        }
    }

    /**
     * Codes 1 to 3 map to 0, 1500 and 12000. The jump from the middle step to the top step is far
     * wider here than in the other tables.
     */
    public static int delayMsUpTo12000(int i) {
        switch (i) {
            case 1: return 0;
            case 2: return 1500;
            case 3: return 12000;
            default: throw null;
        }
    }

    public static int delayMsUpTo2000(int i) {
        switch (i) {
            case 1: return 0;
            case 2: return 500;
            case 3: return 2000;
            default: throw null;
        }
    }

    /**
     * Same table as delayMsUpTo2000, value for value.
     */
    public static int secondDelayMsUpTo2000(int i) {
        switch (i) {
            case 1: return 0;
            case 2: return 500;
            case 3: return 2000;
            default: throw null;
        }
    }

    /**
     * Splits the codes at 6: 1 to 5 give false and 6 to 10 give true, which renderStageName names
     * receiverRendered through disconnected. Codes outside 1 to 10 throw, whereas isFinished
     * returns false for them.
     */
    public static boolean isLateRenderStage(int i) {
        switch (i) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: return false;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: return true;
            default: throw null;
        }
    }

    /**
     * Accepts codes 1 to 3 only; any other code throws NullPointerException.
     */
    public static String profileName(int i) {
        if (i == 1) return "default";
        if (i == 2) return "local-live";
        if (i == 3) return "local-vod";
        throw null;
    }

    /**
     * Covers codes 1 to 10 with the same names as statusName, but an unknown code throws here
     * instead of returning "null".
     */
    public static String renderStageName(int i) {
        if (i == 1) return "pending";
        if (i == 2) return "waitingForUi";
        if (i == 3) return "assetPulling";
        if (i == 4) return "decoding";
        if (i == 5) return "playerPreparing";
        if (i == 6) return "receiverRendered";
        if (i == 7) return "firstFrameConfirmed";
        if (i == 8) return "renderFailed";
        if (i == 9) return "stopped";
        if (i == 10) return "disconnected";
        throw null;
    }

    /**
     * Uses int arithmetic that wraps on overflow. For example, str "a" (hashCode 97) with value 3
     * and multiplier 31 gives (97 + 3) * 31 = 3100. A null str throws NullPointerException.
     */
    public static int hashCombine(int value, int multiplier, String str) {
        return (str.hashCode() + value) * multiplier;
    }

    /**
     * The StringBuilder(String) constructor throws NullPointerException for a null value, while a
     * null suffix is appended as "null".
     */
    public static String concatTwo(String value, String suffix) {
        return new StringBuilder(value).append(suffix).toString();
    }

    public static String concatThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Appends to the caller's builder and returns all of its contents, so earlier text in sb is
     * part of the result and sb keeps the additions.
     */
    public static String appendTwoAndGet(String first, String second, StringBuilder sb) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Same as appendTwoAndGet with an int first; the builder is changed in place.
     */
    public static String appendIntAndGet(StringBuilder sb, int val, String suffix) {
        sb.append(val);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The output order is prefix, value, suffix, whatever the parameter order: messageBuilder(42,
     * "pos=", "ms") holds "pos=42ms". The builder is returned open for further appends.
     */
    public static StringBuilder messageBuilder(long value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /** The same builder as messageBuilder, under the name the seek log lines use. */
    public static StringBuilder startLogLine(long value, String prefix, String suffix) {
        return messageBuilder(value, prefix, suffix);
    }

    /** concatThree under the name the native RTSP status lines use. */
    public static String buildMessage(String first, String second, String third) {
        return concatThree(first, second, third);
    }

    /** appendTwoAndGet under the name the audio sync JSON uses. */
    public static String appendAndBuild(String first, String second, StringBuilder sb) {
        return appendTwoAndGet(first, second, sb);
    }

    /** appendLong under the name the seek log lines use. */
    public static void appendSeekFields(StringBuilder sb, String prefix, long value, String suffix) {
        appendLong(sb, prefix, value, suffix);
    }

    /**
     * Starts from an empty builder, so a null first argument is appended as "null" instead of
     * throwing as it does in builderOfFive.
     */
    public static StringBuilder builderOf(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder builderOfFive(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    /**
     * Uses a raw map, with both ints boxed to Integer. If key1 equals key2, the second put
     * replaces the first value.
     */
    public static void putTwo(int value1, HashMap map, String key1, int value2, String key2) {
        map.put(key1, value1);
        map.put(key2, value2);
    }

    public static void appendLong(StringBuilder sb, String prefix, long value, String suffix) {
        sb.append(prefix);
        sb.append(value);
        sb.append(suffix);
    }

    /**
     * The log call receives the whole builder contents as its third argument, including any text
     * appended before this call.
     */
    public static void appendAndLog(StringBuilder sb, String text, CastLog log, String tag, String message) {
        sb.append(text);
        log.debug(tag, message, sb.toString());
    }

    /**
     * Reverse of capabilityFromName for codes 1 to 4; any other code throws NullPointerException.
     */
    public static String capabilityName(int i) {
        if (i == 1) return "WIFI_NAME";
        if (i == 2) return "BACKGROUND_KEEP_ALIVE";
        if (i == 3) return "OVERLAY";
        if (i == 4) return "NOTIFICATION";
        throw null;
    }

    /**
     * An unknown code, 0 included, gives the string "null" instead of throwing. applyResultName
     * and visibilityName below behave the same way.
     */
    public static String milestoneName(int i) {
        if (i == 1) return "IDLE";
        if (i == 2) return "SOURCE_CONFIGURED";
        if (i == 3) return "PLAY_REQUESTED";
        if (i == 4) return "REQUEST_STARTED";
        if (i == 5) return "BYTES_RECEIVED";
        if (i == 6) return "TRACKS_AVAILABLE";
        if (i == 7) return "VIDEO_FORMAT_AVAILABLE";
        if (i == 8) return "DECODER_READY";
        if (i == 9) return "FIRST_FRAME";
        if (i == 10) return "TERMINAL";
        return "null";
    }

    public static String applyResultName(int i) {
        if (i == 1) return "APPLIED";
        if (i == 2) return "DIRECTED_ENDPOINT_UNAVAILABLE";
        if (i == 3) return "NETWORK_TRANSITION";
        if (i == 4) return "SERVICE_NOT_READY";
        if (i == 5) return "INTERNAL_FAILURE";
        return "null";
    }

    public static String visibilityName(int n) {
        if (n == 1) return "PUBLIC";
        if (n == 2) return "HIDDEN_LIGHT";
        if (n == 3) return "HIDDEN_STRICT";
        return "null";
    }

    /**
     * Media operation status name, as the DLNA A_ARG_TYPE_MediaRenderStatus values list them
     * (1 pending ... 10 disconnected).
     */
    public static String statusName(int status) {
        // renderStageName has the same code-to-name table, but here an unknown code falls through
        // to the string "null".
        if (status == 1) return "pending";
        if (status == 2) return "waitingForUi";
        if (status == 3) return "assetPulling";
        if (status == 4) return "decoding";
        if (status == 5) return "playerPreparing";
        if (status == 6) return "receiverRendered";
        if (status == 7) return "firstFrameConfirmed";
        if (status == 8) return "renderFailed";
        if (status == 9) return "stopped";
        if (status == 10) return "disconnected";
        return "null";
    }

    /** Discovery mode name: 1 is public discovery, any other mode directed. */
    public static String modeName(int mode) {
        return mode == 1 ? "public" : "directed";
    }

    /** A builder holding prefix and then text, for log lines that go on with more fields. */
    public static StringBuilder prefixed(String prefix, String text) {
        return new StringBuilder(prefix).append(text);
    }

    /**
     * Whether a media operation status is final. Statuses 1 to 5 are progress steps that rank
     * below every other status (PlaybackFactTracker.outcomePriority); 6 to 10 end the operation,
     * 8 to 10 among them being the outcomes that stop and clear leave alone.
     */
    public static boolean isFinished(int status) {
        // Any code outside 6 to 10, including 0 and negatives, returns false instead of raising an
        // exception.
        return status >= 6 && status <= 10;
    }

    /**
     * isFinished under the names the DLNA status reply and the runtime media adapter use (both read
     * the same media operation statuses, as ReceiverRuntime's "!isTerminal(code) || code == 6 ||
     * code == 7" test matches PlaybackFactTracker's isFinished one).
     */
    public static boolean isTerminal(int status) {
        return isFinished(status);
    }

    public static boolean isTerminalCode(int status) {
        // A third name for the same 6-to-10 range check.
        return isFinished(status);
    }
}
