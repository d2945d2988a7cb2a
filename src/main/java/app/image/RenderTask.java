/*
 * Decodes one group slot's image on a worker thread, at the slot's tile size, through the slot's
 * own BitmapLoader. The result is handed to the main thread wrapped in a TaskRunner. The captured
 * generation only controls whether failures are logged.
 */
package app.image;

import android.net.Uri;

import app.capability.MediaSource2;
import app.cast.TaskRunner;
import app.playback.Resolution;
import cast.extension.CastHandler;

public final class RenderTask implements Runnable {
    public final ImageRenderer host;
          public final ImageSlot renderer;
          public final MediaSource2 source;
          public final Resolution imageLoader;
          public final String traceId;
          public final long startTime;
          public final int generation;
          public final int index;
  public RenderTask(ImageRenderer host, ImageSlot renderer, MediaSource2 source, Resolution imageLoader, String traceId,
                    long startTime, int generation, int index) {
        this.host = host;
        this.renderer = renderer;
        this.source = source;
        this.imageLoader = imageLoader;
        this.traceId = traceId;
        this.startTime = startTime;
        this.generation = generation;
        this.index = index;
    }

    @Override
    public void run() {
        ImageRenderer host = this.host;
        MediaSource2 source = this.source;
        BitmapHolder decoded = null;
        try {
            decoded = renderer.loader.decodeUri(Uri.parse(source.uri), source.mimeType, imageLoader, Coordinator.createDefault(), traceId, startTime, new CastHandler(4, this), null);
            // If posting throws, the catch block offers the decoded bitmap for recycling.
            host.runOnMain(new TaskRunner(this, decoded,7));
        } catch (Throwable throwable) {
            if (decoded != null)
            {
                decoded.recycleIfUnused();
            }
            // Failures from an older generation, such as after a newer group or a teardown, are
            // dropped silently.
            if (host.isCurrentGeneration(generation))
            {
                host.logError("group-render-error", "trace=" + traceId + " index=" + index + " uri=" + source.uri, throwable);
            }

        }
    }
}
