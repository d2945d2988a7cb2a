/*
 * Immutable pair of a probed MIME type and the wall-clock millisecond it expires.
 */
package cast.extension;

public final class CacheEntry {

	public final String mime;

	public final long expiresAtMs;

	public CacheEntry(long expiresAtMs, String mime) {
		this.mime = mime;
		this.expiresAtMs = expiresAtMs;
	}
}
