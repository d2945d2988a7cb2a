/*
 * Runnable with two uses, chosen by constructor. Kind 0 is a watchdog for a DLNA HTTP request: if
 * the request's finished flag is still false when it runs, it logs the request as stuck along with
 * the active request count. Kind 1 decodes an image for an ImageRenderer on the current thread,
 * logging timing, and then posts either the bitmap or the error to the main thread.
 */
package cast.extension;

import android.net.Uri;

import app.capability.MediaSource2;
import app.cast.CastLog;
import app.cast.TaskRunner;
import app.image.BitmapHolder;
import app.image.BitmapLoader;
import app.image.Coordinator;
import app.image.ImageRenderer;
import app.playback.Resolution;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestTask implements Runnable {
    /**
     * Kind is 0 from the server constructor and 1 from the image constructor; run's default branch
     * handles every non-zero kind.
     */
    public final int kind;
    public final Object owner;
    public final Object flag;
    public final long startTime;
    public final String uri;
    public final int seq;
    public final Object extra;

    public RequestTask(DlnaHttpServer owner, AtomicBoolean finished, long id, String tag, int code, SsdpMessage request) {
        this.kind = 0;
        this.owner = owner;
        this.flag = finished;
        this.startTime = id;
        this.uri = tag;
        this.seq = code;
        this.extra = request;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                MediaSource2 media = (MediaSource2)this.extra;
                Resolution resolution = (Resolution)this.flag;
                ImageRenderer renderer = (ImageRenderer)this.owner;

                BitmapHolder bitmap;
                // Any Throwable from logging, the options lookup or the decode, including one
                // caused by a null media source, is posted to the main thread with seq instead of
                // a bitmap, and run then returns without posting a result.
                try {
                    String requestUri = this.uri;
                    renderer.logTiming(this.startTime, requestUri, "render-thread-start", "display=" + resolution.width + "x" + resolution.height + " uri=" + media.uri);
                    BitmapLoader loader = renderer.bitmapLoader;
                    Coordinator options = Coordinator.current();
                    requestUri = this.uri;
                    long requestStart = this.startTime;
                    CastHandler callback = new CastHandler(3, this);
                    loader.getClass();
                    if (media == null) {
                        throw new IllegalArgumentException("IMAGE_DECODE_FAILED");
                    }

                    // The image is decoded at the requested display resolution, and the request
                    // uri and start time are passed through to the loader together with the media.
                    bitmap = loader.decodeUri(Uri.parse(media.uri), media.mimeType, resolution, options, requestUri, requestStart, callback, media);
                    ImageRenderer currentRenderer = (ImageRenderer)this.owner;
                    requestUri = this.uri;
                    currentRenderer.logTiming(this.startTime, requestUri, "decode-complete", "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " uri=" + media.uri);
                } catch (Throwable error) {
                    renderer.getClass();
                    renderer.runOnMain(new com.pelvilia.receiver.player.exolegacy.PlayerCommandTask(renderer, this.seq, error));
                    return;
                }

                // This is reached only on success; the bitmap is handed to the main thread
                // together with this task.
                renderer.runOnMain(new TaskRunner(this, bitmap, 6));
                return;
            }
            case 0: {
                // Nothing is logged once the request has finished.
                if (!((AtomicBoolean)this.flag).get()) {
                    DlnaHttpServer server = (DlnaHttpServer)this.owner;
                    CastLog log = server.log;
                    String prefix = DlnaHttpServer.requestIdPrefix(this.startTime);
                    String remote = DlnaHttpServer.hostPort(this.seq, this.uri);
                    SsdpMessage request = (SsdpMessage)this.extra;
                    // The active count is read from the server's request slots at the moment of
                    // logging.
                    log.warn("dlna-http", "request-stuck", prefix + "remote=" + remote + " method=" + request.method + " path=" + DlnaHttpServer.redactedPath(request) + DlnaHttpServer.soapActionSuffix(request) + " thresholdMs=2000 active=" + ((AtomicInteger) server.requestSlots.buffer).get());
                    break;
                } else {
                    break;
                }
            }
        }

    }

    public RequestTask(ImageRenderer image, String url, long startTime, Resolution res, MediaSource2 media, int local) {
        this.kind = 1;
        this.owner = image;
        this.uri = url;
        this.startTime = startTime;
        this.flag = res;
        this.seq = local;
        this.extra = media;
    }
}
