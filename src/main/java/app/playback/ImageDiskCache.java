/*
 * Serves two roles chosen by constructor: a diagnostic record of a reason, a codec, a generation
 * and up to 32 key/value facts, written out by describe, and a size-bounded disk cache of images
 * named by a SHA-256 of the source. In the cache role, openExisting moves a downloaded temp file
 * into the cache and open reuses a fresh entry; both end in openFile, which counts open handles
 * per path in the limit map. isInUse reads those counts so that trimming and stale deletion skip
 * open files. The two opening methods are synchronized on the instance.
 */
package app.playback;

import app.capability.MediaSource2;
import cast.extension.CastHandler;
import app.image.FileModifiedComparator;
import app.image.TempFileHandle;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Either a native diagnostic record (reason, codec and key/value facts) or an on-disk image
 * cache, depending on the constructor used.
 */
public final class ImageDiskCache {

    public String reason;
    public String codec;
    public long generation;
    public String[] keys;
    public long elapsedMs;
    public long wallMs;
    public long[] values;

    /**
     * Stamps wall-clock and monotonic milliseconds, rejects mismatched key and value counts or
     * more than 32 facts, and clones both arrays so later changes by the caller leave the record
     * unchanged.
     */
    public ImageDiskCache(String reason, String codec, long generation, String[] keys, long... values) {

        this.wallMs = System.currentTimeMillis();
        this.elapsedMs = System.nanoTime() / 1000000L;

        if (keys.length != values.length || values.length > 32) {
            throw new IllegalArgumentException("unbounded native diagnostic fact");
        }

        this.reason = reason;
        this.codec = codec;
        this.generation = generation;
        this.keys = keys.clone();
        this.values = values.clone();
    }

    public static boolean deleteQuietly(File file) {
        return !file.exists() || file.delete();
    }

    /**
     * A non-empty referer keys the entry by referer and endMs alone, so different uris with the
     * same referer share one file; otherwise uri, endMs, timeoutMs and title all feed the hash.
     */
    public static String buildKey(MediaSource2 source) {
        if (source == null) return "";
        long version = source.endMs;
        String token = source.referer;
        if (token != null && token.length() > 0) {
            return sha256Hex(token + "|" + version);
        }
        return sha256Hex(source.uri + "|" + version + "|" + source.timeoutMs + "|" + source.title);
    }

    /**
     * Produces 64 lowercase hex characters; null is hashed as "", and if the digest throws, the
     * input's hashCode in hex is returned instead.
     */
    public static String sha256Hex(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest((input == null ? "" : input).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) { return Integer.toHexString((input == null ? "" : input).hashCode()); }
    }

    public synchronized TempFileHandle openExisting(
            MediaSource2 source, File temp, long elapsed, String error) {
        File file = cacheFile(source, temp, elapsed);
        return file == null ? null : openFile(file, error);
    }

    public synchronized TempFileHandle open(
            MediaSource2 source, long elapsed, String error) {
        File file = findFresh(elapsed, source);
        return file == null ? null : openFile(file, error);
    }

    /**
     * A timeoutMs of 0 means no expiry; any other value must still lie ahead of the current
     * wall-clock time.
     */
    public boolean isCacheable(MediaSource2 source) {
        return cacheDir != null && byteLimit > 0L && source != null
                && source.cacheEnabled && source.uri != null
                && (source.uri.startsWith("http://") || source.uri.startsWith("https://"))
                && (source.timeoutMs == 0L || source.timeoutMs > System.currentTimeMillis());
    }

    /**
     * Deletes files in FileModifiedComparator order, skipping preserve and open files, until the
     * total is at most byteLimit; e.g. 40 MiB against the 32 MiB limit stops once at least 8 MiB
     * is freed. If only skipped files remain, the cache stays over the limit.
     */
    public void trimCache(File preserve) {
        File[] files = cacheFiles();
        long total = 0L;
        for (File file : files) total += Math.max(0L, file.length());
        if (total <= byteLimit) return;
        Arrays.sort(files, new FileModifiedComparator(0));
        for (File candidate : files) {
            if (preserve != null && preserve.equals(candidate)) continue;
            if (isInUse(candidate)) continue;
            long size = Math.max(0L, candidate.length());
            if (deleteQuietly(candidate)) total -= size;
            if (total <= byteLimit) return;
        }
    }

    public File cacheFile(MediaSource2 source, File temp, long elapsed) {
        if (!isCacheable(source) || !temp.isFile()
                || temp.length() <= 0L || temp.length() > byteLimit) return null;
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) return null;
        File target = new File(cacheDir, buildKey(source) + ".img");
        try {
            // A fresh existing entry wins: it is touched and returned, and temp is left where it
            // is; a stale or badly sized entry is deleted first, and an open one aborts with null.
            if (target.isFile()) {
                if (!isStale(source, target, elapsed) && target.length() > 0L
                        && target.length() <= byteLimit) {
                    target.setLastModified(elapsed);
                    return target;
                }
                if (isInUse(target) || !deleteQuietly(target)) return null;
            }
            // The move needs at least minFreeBytes of usable space; a failed rename or any
            // exception returns null.
            if (cacheDir.getUsableSpace() < minFreeBytes || !temp.renameTo(target)) return null;
            target.setLastModified(elapsed);
            trimCache(target);
            return target.isFile() ? target : null;
        } catch (Exception e) { return null; }
    }

    public synchronized File findFresh(long elapsed, MediaSource2 source) {
        if (!isCacheable(source)) return null;
        File file = new File(cacheDir, buildKey(source) + ".img");
        if (!file.isFile()) return null;
        // Stale, empty or oversized entries are deleted unless open, and null is returned either
        // way.
        if (isStale(source, file, elapsed)) {
            if (!isInUse(file)) deleteQuietly(file);
            return null;
        }
        if (file.length() <= 0L || file.length() > byteLimit) {
            if (!isInUse(file)) deleteQuietly(file);
            return null;
        }
        file.setLastModified(elapsed);
        return file;
    }

    public HashMap<String, Integer> limit;

    public boolean isInUse(File file) {
        Integer count = limit.get(file.getAbsolutePath());
        return count != null && count > 0;
    }

    public TempFileHandle openFile(File file, String error) {
        String path = file.getAbsolutePath();
        Integer count = limit.get(path);
        limit.put(path, count == null ? 1 : count + 1);
        return new TempFileHandle(file, error, false, callback);
    }

    /**
     * Two passes over the listing let the result array be sized exactly to the .img files.
     */
    public File[] cacheFiles() {
        if (cacheDir == null || !cacheDir.isDirectory()) return new File[0];
        File[] files = cacheDir.listFiles();
        if (files == null) return new File[0];
        int count = 0;
        for (File file : files) if (file.isFile() && file.getName().endsWith(".img")) count++;
        File[] result = new File[count];
        int index = 0;
        for (File file : files)
            if (file.isFile() && file.getName().endsWith(".img")) result[index++] = file;
        return result;
    }

    public long minFreeBytes;

    /**
     * Example without a timeout: with fallbackTtl 1,800,000, a file modified at 1,000,000 is stale
     * at elapsed 2,900,000 because 1,900,000 exceeds the TTL; with a timeout it is stale once
     * elapsed reaches timeoutMs.
     */
    public boolean isStale(MediaSource2 source, File file, long elapsed) {
        if (source.timeoutMs > 0L) return elapsed >= source.timeoutMs;
        return elapsed - file.lastModified() > fallbackTtl;
    }

    public RenderGate[] slots;
    public CastHandler callback;
    public File cacheDir;
    public long byteLimit;
    public long fallbackTtl;

    /**
     * Sets a 32 MiB byte limit, 200 MiB of required free space, a 30-minute fallback TTL and 16
     * RenderGate slots.
     */
    public ImageDiskCache(File cacheDir) {
        this.slots = new RenderGate[16];
        this.limit = new HashMap<>();
        this.callback = new CastHandler(2, this);
        this.cacheDir = cacheDir;
        this.byteLimit = Math.max(0L, 33_554_432L);
        this.minFreeBytes = Math.max(0L, 209_715_200L);
        this.fallbackTtl = Math.max(1L, 1_800_000L);
        for (int index = 0; index < slots.length; index++) slots[index] = new RenderGate();
    }

    public String describe() {
        StringBuilder stringBuilder = new StringBuilder(512);
        stringBuilder.append("sourceWallMs=").append(wallMs);
        stringBuilder.append(" sourceElapsedMs=").append(elapsedMs);
        stringBuilder.append(" adapterGeneration=").append(generation);
        stringBuilder.append(" reason=").append(reason);
        stringBuilder.append(" codec=").append(codec);
        // Pairs keys[i] with values[i], which the record constructor keeps the same length; e.g. "
        // a=1 b=2" follows the codec.
        for (int offset = 0; offset < values.length; offset++) {
            stringBuilder.append(' ').append(keys[offset]).append('=').append(values[offset]);
        }
        return stringBuilder.toString();
    }
}
