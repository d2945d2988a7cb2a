/*
 * Watchdog for one DLNA HTTP request. When run while the request's released flag is still false,
 * it closes the client socket and finishes the request through the server, logging it as
 * force-released with its method, redacted path and SOAP action.
 */
package cast.extension;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ForceReleaseTask implements Runnable {
    public final DlnaHttpServer owner;
    public final AtomicBoolean released;
    public final Socket socket;
    public final long startTime;
    public final String tag;
    public final int code;
    public final AtomicBoolean releasedFlag;
    public final SsdpMessage request;

    /**
     * key, now, conn and exc are stored as tag, code, releasedFlag and request. released is the
     * flag checked in run, while releasedFlag is passed on to finishRequest.
     */
    public ForceReleaseTask(DlnaHttpServer owner, AtomicBoolean released, Socket socket, long startTime, String key, int now, AtomicBoolean conn, SsdpMessage exc) {
        this.owner = owner;
        this.released = released;
        this.socket = socket;
        this.startTime = startTime;
        this.tag = key;
        this.code = now;
        this.releasedFlag = conn;
        this.request = exc;
    }

    @Override
    public final void run() {
        if (!this.released.get()) {
            Socket target = this.socket;
            this.owner.getClass();

            try {
                // Close errors are ignored, so the request is still finished and logged.
                target.close();
            } catch (Exception ignored) {
            }

            SsdpMessage request = this.request;
            String message = "method=" + request.method + " path=" + DlnaHttpServer.redactedPath(request) + DlnaHttpServer.soapActionSuffix(request) + " thresholdMs=10000";
            this.owner.finishRequest(this.startTime, this.tag, this.code, this.releasedFlag, "request-force-released", message);
        }
    }
}
