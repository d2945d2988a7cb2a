/*
 * restore reads the persisted JSON file and either opens a fresh native core with fixed limits or
 * rebuilds one from the stored persistence object, then wraps it in an adapter. query and apply
 * forward JSON requests through the core client, and persist exports the core state, wraps it in a
 * schemaVersion 1 envelope with any legacy migration text, and hands it to the store. The closed
 * flag is checked through ensureOpen by the instance methods; close persists one last time and
 * then releases the native client. Instance methods that touch the core are synchronized on the
 * adapter.
 */
package com.pelvilia.receiver.screenruntime.platform;

import app.playback.DummyPlayerComponents;

import app.task.RuntimeStateHolder;

import audio.NativeRtspAudioOutput;
import R.RuntimeIdentifiers;

import android.util.AtomicFile;

import com.pelvilia.receiver.screenruntime.core.AndroidRuntimeCoreClient;
import com.pelvilia.receiver.screenruntime.core.RuntimeCoreExportOperation;
import com.pelvilia.receiver.screenruntime.core.RuntimeCoreRequestOperation;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Restores the native Runtime Core from its persisted envelope and writes the
// envelope back after every successful apply and on close.
public final class AndroidRuntimeCorePlatformAdapter implements AutoCloseable {
    public final NativeRtspAudioOutput client;
    public final DummyPlayerComponents clock;
    public final RuntimeStateHolder persistenceStore;
    /**
     * Serialized legacy migration JSON, or null; persist copies it into every envelope, so it is
     * read back on the next restore.
     */
    public final String legacyMigration;
    /**
     * Set only by close; once true, ensureOpen makes the other instance methods throw.
     */
    public boolean closed;

    public AndroidRuntimeCorePlatformAdapter(
            NativeRtspAudioOutput client,
            DummyPlayerComponents clock,
            RuntimeStateHolder persistenceStore, String legacyMigration) {
        this.client = client;
        this.clock = clock;
        this.persistenceStore = persistenceStore;
        this.legacyMigration = legacyMigration;
    }

    public static AndroidRuntimeCorePlatformAdapter restore(
            DummyPlayerComponents clock, RuntimeIdentifiers identifiers,
            RuntimeStateHolder persistenceStore) {
        // A fresh open receives this whole object, while a restore receives only its inner limits
        // object under a limits key of its own.
        JSONObject limits = parseJsonObject(
                "{\"limits\":{\"maxSessions\":8,\"maxControllersPerSession\":8,"
                        + "\"maxParticipantsPerSession\":64,"
                        + "\"maxRecentOperations\":256,\"maxPendingEvents\":256}}",
                "limits request");
        requireObject(limits, "limits");
        String persistence;
        // Reading under the store's monitor keeps the read from interleaving with other code that
        // locks the same store.
        synchronized (persistenceStore) {
            // A missing file means there is nothing to restore; an empty or oversized one is rejected.
            try (FileInputStream input = ((AtomicFile) persistenceStore.payload).openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    total += read;
                    // The total is checked before each chunk is buffered, so at most 1048576 bytes
                    // are accepted; a 1048577-byte file throws once the last read pushes the total
                    // past the limit.
                    if (total > 1048576) {
                        throw new IllegalStateException(
                                "Runtime Core persistence size is invalid");
                    }
                    output.write(buffer, 0, read);
                }
                if (total <= 0) {
                    throw new IllegalStateException(
                            "Runtime Core persistence size is invalid");
                }
                // Decoding happens only after the whole file is buffered, so a multi-byte UTF-8
                // character split across 8192-byte chunks stays intact.
                persistence = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (FileNotFoundException error) {
                // persistence is null only for a missing file, which selects a fresh open below.
                persistence = null;
            } catch (IOException error) {
                throw new IllegalStateException(
                        "Runtime Core persistence read failed", error);
            }
        }
        String migration = null;
        NativeRtspAudioOutput nativeSession;
        if (persistence == null) {
            nativeSession = new NativeRtspAudioOutput(
                    AndroidRuntimeCoreClient.open(limits.toString()));
        } else {
            JSONObject envelope = parseJsonObject(persistence,
                    "persisted Runtime Core envelope");
            JSONObject migrationObject = envelope
                    .optJSONObject("legacyExperienceMigration");
            // An envelope written by persist carries the migration directly; otherwise a nested
            // persistence object with schemaVersion 1 is handed to migrateLegacy.
            if (migrationObject != null) {
                migration = migrationObject.toString();
            } else {
                // requireObject throws if the envelope has no persistence object, so this check
                // runs before the outer schemaVersion is validated.
                JSONObject nested = requireObject(envelope, "persistence");
                if (nested.optInt("schemaVersion", -1) == 1) {
                    migration = AndroidRuntimeCoreClient.migrateLegacy(
                            nested.toString());
                }
            }
            // Only outer schemaVersion 1, the value persist writes, is accepted; a missing version
            // reads as -1 and fails.
            if (envelope.optInt("schemaVersion", -1) != 1) {
                throw new IllegalStateException(
                        "unsupported Runtime Core platform persistence schema");
            }
            JSONObject restore = new JSONObject();
            try {
                // The restore request carries the inner limits object and the stored persistence
                // object, not the whole envelope.
                restore.put("limits", requireObject(limits, "limits"));
                restore.put("persistence", requireObject(envelope,
                        "persistence"));
            } catch (JSONException error) {
                throw new IllegalStateException(
                        "Runtime Core restore request failed", error);
            }
            nativeSession = new NativeRtspAudioOutput(
                    AndroidRuntimeCoreClient.restoreHandle(restore.toString()));
        }
        return new AndroidRuntimeCorePlatformAdapter(nativeSession, clock,
                persistenceStore, migration);
    }

    public static JSONObject parseJsonObject(String json, String label) {
        // A null json throws NullPointerException from trim; blank text is an argument error,
        // while malformed text is a state error.
        if (json.trim().isEmpty()) {
            throw new IllegalArgumentException(label + " must not be empty");
        }
        try {
            return new JSONObject(json);
        } catch (JSONException error) {
            throw new IllegalStateException(label + " is invalid JSON", error);
        }
    }

    public static JSONObject requireObject(JSONObject root, String name) {
        JSONObject value = root.optJSONObject(name);
        if (value == null) {
            throw new IllegalStateException(name + " must be a JSON object");
        }
        return value;
    }

    public static boolean isAvailable() {
        return AndroidRuntimeCoreClient.isNativeAvailable();
    }

    public synchronized String query(String requestJson) {
        ensureOpen();
        AndroidRuntimeCoreClient coreClient = (AndroidRuntimeCoreClient) client.core;
        // query and apply send the same request operation and differ only in its final argument, 1
        // here and 0 in apply.
        return coreClient.invoke(new RuntimeCoreRequestOperation(coreClient, requestJson, 1));
    }

    public synchronized String apply(String requestJson) {
        ensureOpen();
        AndroidRuntimeCoreClient coreClient = (AndroidRuntimeCoreClient) client.core;
        String response = coreClient.invoke(new RuntimeCoreRequestOperation(coreClient, requestJson, 0));
        JSONObject root = parseJsonObject(response,
                "Runtime Core apply response");
        // Only a reply with ok:true is persisted; if persist then throws, the caller gets that
        // exception instead of the response.
        if (root.optBoolean("ok", false)) {
            persist();
        }
        return response;
    }

    public synchronized String getLegacyMigration() {
        ensureOpen();
        return legacyMigration;
    }

    public synchronized long currentEpochMillis() {
        ensureOpen();
        long epochMs = System.currentTimeMillis();
        // Refusing a negative epoch keeps every persisted timestamp non-negative.
        if (epochMs < 0L) {
            throw new IllegalStateException(
                    "Runtime Core clock returned a negative epoch");
        }
        return epochMs;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        try {
            // persist runs before closed is set because it calls ensureOpen; the finally block
            // marks the adapter closed and closes the client even when persist throws.
            persist();
        } finally {
            closed = true;
            client.close();
        }
    }

    public void ensureOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "Runtime Core platform adapter is closed");
        }
    }

    public synchronized void persist() {
        ensureOpen();
        // currentEpochMillis re-enters this object's monitor, which Java allows, and does its own
        // open and negative-epoch checks.
        long persistedAtEpochMs = currentEpochMillis();
        AndroidRuntimeCoreClient coreClient = (AndroidRuntimeCoreClient) client.core;
        if (persistedAtEpochMs < 0L) {
            throw new IllegalArgumentException(
                    "persistedAtEpochMs must be non-negative");
        }
        String response = coreClient.invoke(
                new RuntimeCoreExportOperation(coreClient, persistedAtEpochMs));
        JSONObject root = parseJsonObject(response,
                "persistence response");
        // A rejected export throws before the store is called, so nothing new is written.
        if (!root.optBoolean("ok", false)) {
            throw new IllegalStateException(
                    "Runtime Core persistence export was rejected");
        }
        JSONObject persistence = requireObject(root, "persistence");
        // This envelope shape is what restore reads back: schemaVersion 1, persistence, and the
        // optional legacyExperienceMigration.
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("schemaVersion", 1);
            envelope.put("persistence", persistence);
            if (legacyMigration != null) {
                envelope.put("legacyExperienceMigration",
                        new JSONObject(legacyMigration));
            }
        } catch (JSONException error) {
            throw new IllegalStateException(
                    "Runtime Core persistence envelope failed", error);
        }
        persistenceStore.writePersistence(envelope.toString());
    }
}
