/*
 * Fetches a response body with HTTP GET as a Callable. The address is resolved to a URL and a
 * host, and a connection is opened with redirects off and timeouts derived from timeoutMs. The
 * body comes from HttpHelpers.readSuccessfulBody. A failure to resolve or open becomes a
 * ConnectionException tagged "address" or "connect".
 */
package cast.extension;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public final class RemoteFetchTask implements Callable {
    public final String address;
    public final long timeoutMs;

    /**
     * The arguments come in the reverse order of the fields: timeout first, then address.
     */
    public RemoteFetchTask(long timeoutMs, String address) {
        this.address = address;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Object call() throws IOException, ConnectionException {
        String address = this.address;
        SessionDiagnostics target;
        try {
            target = HttpHelpers.resolveManifestUrl(address);
        } catch (Exception e) {
            throw ConnectionException.fromException("address", e);
        }
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) ((URL) target.owner).openConnection();
        } catch (Exception e) {
            throw ConnectionException.fromException("connect", e);
        }
        // The Host header comes from the resolved target's state, not from the URL.
        connection.setRequestProperty("Host", (String) target.state);
        connection.setInstanceFollowRedirects(false);
        long timeoutMs = this.timeoutMs;
        connection.setConnectTimeout(HttpHelpers.remainingTimeoutMillis(timeoutMs));
        connection.setReadTimeout(HttpHelpers.remainingTimeoutMillis(timeoutMs));
        connection.setRequestMethod("GET");
        try {
            connection.connect();
            // The read timeout is set again after connect returns, just before the body is read.
            connection.setReadTimeout(HttpHelpers.remainingTimeoutMillis(timeoutMs));
            return HttpHelpers.readSuccessfulBody(connection, timeoutMs);
        } finally {
            connection.disconnect();
        }
    }
}
