package cast.extension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;

public abstract class HttpHelpers {
    public static final SsdpExecutor sharedLock = new SsdpExecutor();

    /**
     * Reads at most 1048576 bytes and decodes them as UTF-8; the stream is closed on every path.
     */
    public static String readBody(HttpURLConnection conn, long deadline) throws IOException, ConnectionException {
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int limit = 1048576;

            while (true) {
                // Refreshed before each read so the whole body stays within the deadline, not just
                // each single read.
                conn.setReadTimeout(remainingTimeoutMillis(deadline));
                int read = in.read(chunk);
                if (read < 0) break;
                // Checked before writing, so the buffer never grows past the limit.
                if (buf.size() + read > limit) {
                    throw new ConnectionException(conn.getResponseCode(), "body", "sizeLimit");
                }
                buf.write(chunk, 0, read - 0);
            }

            return new String(buf.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Only 2xx responses yield a body; the connection is disconnected on every path.
     */
    public static String readSuccessfulBody(HttpURLConnection conn, long deadline) throws ConnectionException {
		String body;
		try {
			int code;
			try {
				code = conn.getResponseCode();
			} catch (Exception ex) {
				throw ConnectionException.fromException("responseHeaders", ex);
			}
			// Redirects are rejected before the general status check so they carry their own
			// reason instead of statusRejected.
			if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
				throw new ConnectionException(code, "http", "redirectRejected");
			}
			if (code < 200 || code >= 300) {
				throw new ConnectionException(code, "http", "statusRejected");
			}
			try {
				body = HttpHelpers.readBody(conn, deadline);
			} catch (Exception ex) {
				throw ConnectionException.fromException("body", ex);
			}
		} finally {
			conn.disconnect();
		}
		return body;
	}

    /**
     * Turns a System.nanoTime deadline into a read timeout in milliseconds and throws once the
     * deadline has passed.
     */
    public static int remainingTimeoutMillis(long deadline) throws SocketTimeoutException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0L) {
            throw new SocketTimeoutException("Manifest preparation deadline exceeded");
        }
        // Rounds up and never returns 0, which HttpURLConnection treats as no timeout. Example:
        // 1500000 ns left gives 2 ms, 1 ns gives 1, 30 s is capped at 5000.
        long safe = Math.max(0x1L, (remaining + 0xF423FL) / 0xF4240L);
        return (int) Math.min(5000L, safe);
    }

    /**
     * Checks the URL and pins the request to the first resolved address; the Host header keeps the
     * original name and port.
     */
    public static SessionDiagnostics resolveManifestUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new IllegalArgumentException("manifest URL scheme is not allowed.");
            }
            String userInfo = uri.getUserInfo();
            if (userInfo != null && userInfo.length() > 0) {
                throw new IllegalArgumentException("manifest URL userinfo is not allowed.");
            }
            String host = uri.getHost();
            if (host == null || host.length() == 0) {
                throw new IllegalArgumentException("manifest URL host is required.");
            }
            // Every resolved address must pass; one address outside the allowed ranges rejects the
            // whole host.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length == 0) {
                throw new IllegalArgumentException("manifest URL host cannot be resolved.");
            }
            // Only private-network addresses (site-local, RFC 1918, carrier-grade NAT, IPv6 ULA) are accepted.
            for (int i = 0; i < addresses.length; ++i) {
                InetAddress address = addresses[i];
                if (!address.isAnyLocalAddress() && !address.isLoopbackAddress() && !address.isLinkLocalAddress()
                        && !address.isMulticastAddress()) {
                    if (address.isSiteLocalAddress()) {
                        continue;
                    }
                    byte[] raw = address.getAddress();
                    if (address instanceof Inet4Address && raw.length == 4) {
                        int first = raw[0] & 0xff;
                        int second = raw[1] & 0xff;
                        if (first == 10 || first == 172 && second >= 16 && second <= 31 || first == 192 && second == 168
                                || first == 100 && second >= 64 && second <= 127) {
                            continue;
                        }
                    } else if (address instanceof Inet6Address && raw.length == 16 && (raw[0] & 0xfe) == 252) {
                        continue;
                    }
                }
                throw new IllegalArgumentException("manifest URL host is not allowed.");
            }
            // Connecting to the literal address keeps a second lookup from resolving somewhere
            // else.
            InetAddress selected = addresses[0];
            int port = uri.getPort();
            String rawPath = uri.getRawPath();
            // An empty path becomes "/", the query is kept and any fragment is dropped.
            if (rawPath == null || rawPath.length() == 0) {
                rawPath = "/";
            }
            if (uri.getRawQuery() != null && uri.getRawQuery().length() > 0) {
                rawPath = rawPath + "?" + uri.getRawQuery();
            }
            String connectHost = selected.getHostAddress();
            if (selected instanceof Inet6Address) {
                connectHost = "[" + connectHost + "]";
            }
            // Port -1 means none was given; the URL then uses the scheme's default and the Host
            // header gets no port.
            URL requestUrl = new URL(scheme, connectHost, port, rawPath);
            String hostHeader = host;
            if (port >= 0) {
                hostHeader = hostHeader + ":" + port;
            }
            return new SessionDiagnostics(requestUrl, hostHeader, false);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
