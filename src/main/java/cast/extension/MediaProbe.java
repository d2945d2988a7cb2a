/*
 * Works out the MIME type of an http or https media URI in up to three steps. First it checks a
 * cache keyed by the URI with its query and fragment cut off. Next it sends a HEAD request and
 * trusts the Content-Type only for image, video or HLS playlist types. Otherwise it fetches the
 * first 32 bytes with a Range GET and matches PNG, JPEG or ISO BMFF signatures. Each outcome,
 * including an empty one, is cached with a time-to-live: long for a hit, short for "". The other
 * helpers normalize URIs and keep log values on one bounded line.
 */
package cast.extension;

import app.cast.CastLog;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MediaProbe {

	public static final CastLog log = new CastLog(false);

	/**
	 * Maps a normalized URI to its CacheEntry. The map is concurrent so probes on different
	 * threads can share it; its raw types mean values are cast on read.
	 */
	public static final ConcurrentHashMap mimeCache =
		new ConcurrentHashMap();

	public static final ConcurrentHashMap probeHistory =
		new ConcurrentHashMap();

	public static final SsdpExecutor probeExecutor =
		new SsdpExecutor();

	/**
	 * Returns "" for a non-http URI, a cached MIME type while it is unexpired, or else the result
	 * of the HEAD-then-sniff probe. Every network failure is logged and leads to "" instead of an
	 * exception.
	 */
	public static String probeMimeType(String uri, String logPrefix) {
		long overallStartNs = System.nanoTime();
		if (!isHttpUrl(uri)) {
			CastLog castLog = log;
			String string = ReceiverConstants.builderOf(logPrefix, "reason=non-network uri=")
				.append(truncateForLog(uri))
				.toString();
			castLog.debug("dlna-media-probe", "probe-skip", string);
			return "";
		}
		String requestUrl = normalizeUri(uri);
		CacheEntry cached = (CacheEntry) mimeCache.get(requestUrl);
		// An entry stays valid up to and including expiresAtMs; once the clock passes that time,
		// the entry is removed and the URI is probed again.
		if (cached != null && System.currentTimeMillis() > cached.expiresAtMs) {
			mimeCache.remove(requestUrl);
			cached = null;
		}
		if (cached != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(logPrefix);
			sb.append("mime=");
			sb.append(cached.mime);
			sb.append(" elapsedMs=0 uri=");
			sb.append(truncateForLog(uri));
			log.debug("dlna-media-probe", "probe-cache-hit", sb.toString());
			return cached.mime;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(logPrefix);
		sb.append("uri=");
		sb.append(truncateForLog(uri));
		sb.append(" connectTimeoutMs=");
		sb.append(500);
		sb.append(" readTimeoutMs=");
		sb.append(500);
		log.debug("dlna-media-probe", "probe-start", sb.toString());
		long startNs = System.nanoTime();
		String contentType = "";
		int responseCode = -1;
		HttpURLConnection headConnection = null;
		try {
			URL url = URI.create(uri).toURL();
			headConnection = (HttpURLConnection) url.openConnection();
			headConnection.setConnectTimeout(500);
			headConnection.setReadTimeout(500);
			headConnection.setRequestMethod("HEAD");
			headConnection.connect();
			responseCode = headConnection.getResponseCode();
			contentType = headConnection.getContentType();
			StringBuilder sb2 = new StringBuilder();
			sb2.append(logPrefix);
			sb2.append("status=");
			sb2.append(responseCode);
			sb2.append(" contentType=");
			sb2.append(flattenLine(contentType));
			sb2.append(" elapsedMs=");
			sb2.append(elapsedMs(startNs));
			sb2.append(" uri=");
			sb2.append(truncateForLog(uri));
			log.debug("dlna-media-probe", "head-end", sb2.toString());
		} catch (Throwable throwable) {
			StringBuilder sb3 = new StringBuilder();
			sb3.append(logPrefix);
			sb3.append("status=");
			sb3.append(responseCode);
			sb3.append(" elapsedMs=");
			sb3.append(elapsedMs(startNs));
			sb3.append(" error=");
			sb3.append(throwable.getClass().getSimpleName());
			sb3.append(" message=");
			sb3.append(flattenLine(throwable.getMessage()));
			sb3.append(" uri=");
			sb3.append(truncateForLog(uri));
			log.warn("dlna-media-probe", "head-failed", sb3.toString());
			contentType = "";
		} finally {
			if (headConnection != null) {
				headConnection.disconnect();
			}
		}
		String mime;
		// getContentType returns null when the response has no Content-Type header.
		if (contentType == null) {
			mime = "";
		} else {
			// Drops parameters and folds case: "Video/MP4; codecs=avc1" becomes "video/mp4".
			int separator = contentType.indexOf(';');
			mime = (separator >= 0 ? contentType.substring(0, separator) : contentType)
				.trim()
				.toLowerCase(Locale.ROOT);
		}
		// Only these types are taken from HEAD. Anything else, such as application/octet-stream or
		// text/html, falls through to sniffing. The mpegurl check covers types like
		// application/vnd.apple.mpegurl.
		if (mime.startsWith("image/") || mime.startsWith("video/") || mime.contains("mpegurl") || mime.contains("m3u8")) {
			cacheMime(requestUrl, mime);
			log.debug(
				"dlna-media-probe",
				"probe-end",
				logPrefix + "source=head mime=" + mime + " elapsedMs=" + elapsedMs(overallStartNs) + " uri=" + truncateForLog(uri)
			);
			return mime;
		}
		// The HEAD response was not conclusive, so sniff the first bytes of the content.
		byte[] magicHead;
		int bytesRead = 0;
		long magicStartNs = System.nanoTime();
		InputStream inputStream = null;
		try {
			URL url = URI.create(uri).toURL();
			URLConnection getConnection = url.openConnection();
			getConnection.setConnectTimeout(500);
			getConnection.setReadTimeout(500);
			// Asks for only the first 32 bytes; if a server ignores Range and sends the whole
			// body, the loop below still reads at most 32.
			getConnection.setRequestProperty("Range", "bytes=0-31");
			inputStream = getConnection.getInputStream();
			byte[] bArr = new byte[32];
			// Fills the buffer until 32 bytes arrive or read returns 0 or -1, so a short body
			// yields fewer bytes instead of blocking for more.
			while (bArr.length > bytesRead) {
				int read = inputStream.read(bArr, bytesRead, bArr.length - bytesRead);
				if (read <= 0) {
					break;
				}
				bytesRead += read;
			}
			byte[] head;
			// Trims the array to the bytes actually read, so the length checks below only see real
			// data.
			if (bytesRead == 32) {
				head = bArr;
			} else {
				head = new byte[bytesRead];
				System.arraycopy(bArr, 0, head, 0, bytesRead);
			}
			StringBuilder sb4 = new StringBuilder();
			sb4.append(logPrefix);
			sb4.append("bytes=");
			sb4.append(bytesRead);
			sb4.append(" elapsedMs=");
			sb4.append(elapsedMs(magicStartNs));
			sb4.append(" uri=");
			sb4.append(truncateForLog(uri));
			log.debug("dlna-media-probe", "magic-end", sb4.toString());
			magicHead = head;
		} catch (Throwable throwable) {
			StringBuilder sb6 = new StringBuilder();
			sb6.append(logPrefix);
			sb6.append("bytes=");
			sb6.append(bytesRead);
			sb6.append(" elapsedMs=");
			sb6.append(elapsedMs(magicStartNs));
			sb6.append(" error=");
			sb6.append(throwable.getClass().getSimpleName());
			sb6.append(" message=");
			sb6.append(flattenLine(throwable.getMessage()));
			sb6.append(" uri=");
			sb6.append(truncateForLog(uri));
			log.warn("dlna-media-probe", "magic-failed", sb6.toString());
			// With an empty array no signature matches, and mime becomes "".
			magicHead = new byte[0];
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
		// PNG signature, JPEG SOI marker, or an ISO BMFF "ftyp" box.
		if (magicHead.length >= 8 && (255 & magicHead[0]) == 137 && magicHead[1] == 80 && magicHead[2] == 78 && magicHead[3] == 71 && magicHead[4] == 13 && magicHead[5] == 10 && magicHead[6] == 26 && magicHead[7] == 10) {
			mime = "image/png";
		} else if (magicHead.length >= 3 && (255 & magicHead[0]) == 255 && (255 & magicHead[1]) == 216 && (255 & magicHead[2]) == 255) {
			mime = "image/jpeg";
		} else if (magicHead.length >= 12 && magicHead[4] == 102 && magicHead[5] == 116 && magicHead[6] == 121 && magicHead[7] == 112) {
			// Reached when bytes 4–7 name an ftyp box. Any file passing that check, whatever its
			// brand, is reported as video/mp4.
			mime = "video/mp4";
		} else {
			mime = "";
		}
		// An empty result is cached too, under the short TTL, so a URI that yields "" is probed
		// again only after about 30 s, not on every call.
		cacheMime(requestUrl, mime);
		StringBuilder sb7 = new StringBuilder();
		sb7.append(logPrefix);
		sb7.append("source=");
		sb7.append(mime.length() == 0 ? "none" : "magic");
		sb7.append(" mime=");
		sb7.append(mime);
		sb7.append(" elapsedMs=");
		sb7.append(elapsedMs(overallStartNs));
		sb7.append(" uri=");
		sb7.append(truncateForLog(uri));
		log.debug("dlna-media-probe", "probe-end", sb7.toString());
		return mime;
	}

	/**
	 * A non-empty result lives 600000 ms and an empty one 30000 ms. For example, "video/mp4"
	 * cached at t=1000 expires at 601000.
	 */
	public static void cacheMime(String uri, String mime) {
		long expiresAtMs = System.currentTimeMillis();
		long ttlMs = mime.length() > 0 ? 600000L : 30000L;
		ConcurrentHashMap cache = mimeCache;
		cache.put(uri, new CacheEntry(expiresAtMs + ttlMs, mime));
	}

	public static String normalizeUri(String uri) {
		int queryIndex;
		String uri2 = uri.trim();
		int length = uri2.length();
		if ((queryIndex = uri2.indexOf(63)) >= 0) {
			length = Math.min(uri2.length(), queryIndex);
		}
		int fragIndex;
		if ((fragIndex = uri2.indexOf(35)) >= 0) {
			length = Math.min(length, fragIndex);
		}
		return uri2.substring(0, length);
	}

	/**
	 * Flattens the value to one line, then keeps at most 180 characters followed by "...".
	 */
	public static String truncateForLog(String value) {
		String oneLine = flattenLine(value);
		if (oneLine.length() > 180) {
			oneLine = oneLine.substring(0, 180) + "...";
		}
		return oneLine;
	}

	/**
	 * Integer division rounds down to whole milliseconds, and the result is clamped so it is never
	 * negative.
	 */
	public static long elapsedMs(long startNs) {
		return Math.max(0L, (System.nanoTime() - startNs) / 1000000L);
	}

	public static boolean isHttpUrl(String uri) {
		String trimmed = uri.trim().toLowerCase(Locale.ROOT);
		return trimmed.startsWith("http://") || trimmed.startsWith("https://");
	}

	/**
	 * Replaces CR and LF with spaces so a value cannot break a log line; null becomes "".
	 */
	public static String flattenLine(String value) {
		return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
	}
}
