/*
 * Holds the process-wide analytics state and turns app metadata into event dimensions.
 * buildDimensions normalizes the AppInfo fields into bounded strings. sendEvent adds an outcome
 * and a filtered copy of the caller's parameters, then hands the map to the client. LOCK guards
 * the client reference, which the reporter's close swaps out. PriteTiaReceiverReporter writes the
 * once-only flags and the session start time.
 */
package com.jalrobex.labi.cast.receiver.analytics;

import app.cache.net.ParamsBuilder;

import info.AppInfo;

import dev.pritetia.PriteTia;
import dev.pritetia.PriteTiaClient;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Shared state and helpers for the Signal Lake reporter. */
public abstract class AnalyticsSupport {
    public static boolean appOpenedTracked;
    public static boolean receiverReadyTracked;
    public static long sessionStartedAt;
    public static final Object LOCK = new Object();
    /**
     * Starts as a no-op client, so events sent before a real client is installed are discarded.
     */
    public static PriteTiaClient client = PriteTia.noop();
    public static final AppInfo METADATA;

    static {
        // METADATA is built once at class load from a default TelemetryMetadata.
        TelemetryMetadata metadata = new TelemetryMetadata();
        METADATA = new AppInfo(metadata);
    }

    public static boolean isNotBlank(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static AppInfo getMetadata() {
        synchronized (LOCK) {
            return METADATA;
        }
    }

    public static PriteTiaClient getClient() {
        synchronized (LOCK) {
            return client;
        }
    }

    /** Builds the sanitized, length-bounded dimensions attached to every event. */
    public static ParamsBuilder buildDimensions(AppInfo metadata) {
        // put takes the value first and the key second, here and throughout.
        ParamsBuilder params = new ParamsBuilder(1);
        String channelId;
        if (metadata == null) {
            channelId = null;
        } else {
            channelId = (String) metadata.channelId;
        }
        boolean hasChannelId = isNotBlank(channelId);
        String unknown = "unknown";
        String normalizedChannelId;
        if (hasChannelId) {
            // Channel ids are lowercased, and every character outside a-z, 0-9, '.', '_' and '-'
            // becomes '_'; for example " My Store 2 " becomes my_store_2.
            normalizedChannelId = channelId.trim().toLowerCase(Locale.ROOT);
        } else {
            normalizedChannelId = "unknown";
        }
        StringBuilder channelBuilder = new StringBuilder();
        for (int index = 0; index < normalizedChannelId.length() && channelBuilder.length() < 64; index++) {
            char ch = normalizedChannelId.charAt(index);
            if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '.' || ch == '_' || ch == '-') {
                channelBuilder.append(ch);
            } else {
                channelBuilder.append('_');
            }
        }
        // Ids that do not start with a letter get a c_ prefix, so "9tv" becomes c_9tv. The prefix
        // can push a 64-character id to 66, and the next line cuts it back to 64.
        if (channelBuilder.length() == 0 || channelBuilder.charAt(0) < 'a' || channelBuilder.charAt(0) > 'z') {
            channelBuilder.insert(0, "c_");
        }
        params.put(channelBuilder.length() > 64 ? channelBuilder.substring(0, 64) : channelBuilder.toString(), "channelId");
        String buildId;
        if (metadata == null) {
            buildId = null;
        } else {
            buildId = (String) metadata.buildId;
        }
        String trimmedBuildId;
        if (isNotBlank(buildId)) {
            trimmedBuildId = buildId.trim();
        } else {
            trimmedBuildId = "unknown";
        }
        StringBuilder buildBuilder = new StringBuilder();
        // Build ids keep upper case, also allow ':', and are capped at 80 characters by the loop.
        for (int index = 0; index < trimmedBuildId.length() && buildBuilder.length() < 80; index++) {
            char ch = trimmedBuildId.charAt(index);
            if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9'
                    || ch == '.' || ch == '_' || ch == ':' || ch == '-') {
                buildBuilder.append(ch);
            } else {
                buildBuilder.append('_');
            }
        }
        params.put(buildBuilder.length() != 0 ? buildBuilder.toString() : unknown, "buildId");
        // Missing metadata yields versionCode 0 and distribution official.
        params.put(metadata == null ? 0L : (long) metadata.versionCode, "versionCode");
        params.put(isNotBlank(metadata == null ? null : (String) metadata.distribution) ? (String) metadata.distribution : "official", "distribution");
        if (metadata != null) {
            String channelName = (String) metadata.channelName;
            if (isNotBlank(channelName)) {
                String trimmedName = channelName.trim();
                // channelName is only trimmed and cut to 64 characters, not filtered, and is left
                // out when blank.
                params.put(trimmedName != null && trimmedName.length() > 64 ? trimmedName.substring(0, 64) : trimmedName, "channelName");
            }
        }
        return params;
    }

    /** Sends a command event with the common dimensions plus the allowed scalar parameters. */
    public static void sendEvent(String name, Map parameters) {
        if (!isNotBlank(name)) {
            return;
        }
        ParamsBuilder base = buildDimensions(getMetadata());
        // Every command event reports outcome success unless the caller supplies its own outcome.
        base.put("success", "outcome");
        Map baseMap = base.build();
        LinkedHashMap merged = new LinkedHashMap<>(baseMap);
        if (parameters != null) {
            for (Map.Entry entry : (Set<Map.Entry>) parameters.entrySet()) {
                String key = (String) entry.getKey();
                // Only these 21 keys pass. Because they include the base dimensions, a caller can
                // override channelId, buildId and the others.
                if (!"screenId".equals(key) && !"commandId".equals(key) && !"errorCode".equals(key)
                        && !"protocol".equals(key) && !"playerBackend".equals(key) && !"mediaKind".equals(key)
                        && !"durationBucket".equals(key) && !"outcome".equals(key) && !"channelId".equals(key)
                        && !"channelName".equals(key) && !"buildId".equals(key) && !"versionCode".equals(key)
                        && !"distribution".equals(key) && !"locale".equals(key) && !"timezone".equals(key)
                        && !"networkType".equals(key) && !"deviceTier".equals(key) && !"osVersion".equals(key)
                        && !"appForeground".equals(key) && !"sessionDurationBucket".equals(key) && !"entry".equals(key)) {
                    continue;
                }
                Object value = entry.getValue();
                if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean)) {
                    continue;
                }
                // Each accepted entry rebuilds the whole map through ParamsBuilder. merged is
                // cleared only after build succeeds, so an entry that makes it throw is dropped
                // and earlier values stay.
                try {
                    ParamsBuilder copy = new ParamsBuilder(1);
                    for (Map.Entry existing : (Set<Map.Entry>) merged.entrySet()) {
                        String existingKey = (String) existing.getKey();
                        copy.put(existing.getValue(), existingKey);
                    }
                    copy.put(value, (String) entry.getKey());
                    Map rebuilt = copy.build();
                    merged.clear();
                    merged.putAll(rebuilt);
                } catch (RuntimeException e) {}
            }
        }
        try {
            // Client failures are swallowed so that analytics cannot break the caller.
            getClient().trackCommandInvoked(name, merged);
        } catch (Throwable e) {}
    }
}
