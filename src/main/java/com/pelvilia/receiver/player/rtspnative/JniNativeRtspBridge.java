/*
 * Decides once, when the class loads, whether the native RTSP library can be used on this device,
 * and then forwards each session call to it. The static block reads /proc/cpuinfo, checks the CPU
 * ABI, loads the library, requires its API version to be 3 and runs its smoke test. The result is
 * kept in available and unavailableReason. Every instance method checks available first and, when
 * the runtime is unusable, returns 0, -1 or null or does nothing, so callers must treat those
 * values as failure.
 */
package com.pelvilia.receiver.player.rtspnative;

import android.os.Build;

import exec.Attempt;

import java.util.Locale;

import cast.route.FlagValue;

final class JniNativeRtspBridge implements Attempt {
    /**
     * Written only by the static block, and true only when the ABI check, the library load, the
     * version check and the smoke test all passed.
     */
    public static final boolean available;
    /**
     * Empty when available. Otherwise it names the first failing step, such as
     * "unsupported_abi:x86_64", or gives a caught exception as "ClassName: message".
     */
    public static final String unavailableReason;

    static {
        String reason = "";
        String buildAbi = Build.CPU_ABI;
        // Stays empty if /proc/cpuinfo cannot be read, so an armeabi-v7a device then counts as
        // lacking NEON.
        String cpuInfo = "";
        {
            StringBuilder builder = new StringBuilder();
            java.io.BufferedReader reader = null;
            try {
                reader = new java.io.BufferedReader(
                    new java.io.FileReader("/proc/cpuinfo"));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
                cpuInfo = builder.toString();
            } catch (java.io.IOException ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (java.io.IOException ignored) {
                    }
                }
            }
        }
        String abi = buildAbi == null ? "" : buildAbi.trim().toLowerCase(Locale.US);
        final FlagValue abiDecision;
        if ("arm64-v8a".equals(abi)) {
            abiDecision = new FlagValue(true, "supported");
        } else if ("armeabi-v7a".equals(abi)) {
            // Padded with spaces so that "neon" matches as a whole word anywhere in the text.
            String features = " "
                + cpuInfo.trim().toLowerCase(Locale.US).replace('\n', ' ')
                + " ";
            // A following comma is accepted too, so "neon" inside a comma-separated list also
            // matches. For example, "features : half thumb neon vfpv3" matches on " neon ".
            abiDecision = features.contains(" neon ") || features.contains(" neon,")
                ? new FlagValue(true, "supported")
                : new FlagValue(false, "armv7_neon_unavailable");
        } else {
            // Any other ABI is refused with the ABI appended to the reason, including an empty one
            // when Build.CPU_ABI is null.
            abiDecision = new FlagValue(false, "unsupported_abi:" + abi);
        }
        boolean ready = false;
        if (!abiDecision.enabled) {
            reason = abiDecision.name;
        } else {
            try {
                System.loadLibrary("cast_receiver_android_live_ffi");
                int nativeApiVersion = nativeRuntimeVersion();
                boolean versionMatch =
                    nativeApiVersion == 3;
                // The smoke test runs only after the version matched, so a mismatch is reported as
                // a mismatch and not as a smoke failure.
                boolean smoke = versionMatch && nativeRuntimeSmokeTest();
                ready = versionMatch && smoke;
                if (!versionMatch) {
                    reason = "native_api_version_mismatch";
                } else if (!smoke) {
                    reason = "native_runtime_smoke_failed";
                }
            } catch (Throwable failure) {
                reason = failure.getClass().getSimpleName()
                    + ": " + (failure.getMessage() == null
                    ? "" : failure.getMessage());
            }
        }
        available = ready;
        unavailableReason = reason;
    }

    private static native int nativeRuntimeVersion();

    private static native boolean nativeRuntimeSmokeTest();

    private static native long nativeCreate(
        String config,
        int requestedKind,
        boolean requiresLocal,
        boolean foregroundService,
        int pipeFd
    );

    private static native long nativeCreateWithDescriptor(
        String config,
        boolean requiresLocal,
        boolean foregroundService
    );

    private static native int nativeCommand(long sessionId, int opcode);

    private static native byte[] nativeTakeEvent(
        long sessionId,
        int timeoutMs
    );

    private static native byte[] nativeQueueStats(long sessionId);

    private static native void nativeDestroy(long sessionId);

    @Override
    public final long create(
        int requestedKind,
        int pipeFd,
        String config
    ) {
        // Both flags are always passed as false. The native parameter order (config first) differs
        // from this method's order (kind, fd, config).
        return available
            ? nativeCreate(config, requestedKind, false, false, pipeFd)
            : 0;
    }

    @Override
    public final long createWithDescriptor(String config) {
        return available
            ? nativeCreateWithDescriptor(config, false, false)
            : 0;
    }

    @Override
    public final int command(int opcode, long sessionId) {
        // The native call takes sessionId before opcode, the reverse of this method's parameters.
        // A result of -1 means the runtime is unavailable.
        return available ? nativeCommand(sessionId, opcode) : -1;
    }

    @Override
    public final byte[] takeEvent(int timeoutMs, long sessionId) {
        return available
            ? nativeTakeEvent(sessionId, timeoutMs)
            : null;
    }

    @Override
    public final byte[] queueStats(long sessionId) {
        return available ? nativeQueueStats(sessionId) : null;
    }

    @Override
    public final void destroy(long sessionId) {
        if (available) {
            nativeDestroy(sessionId);
        }
    }
}
