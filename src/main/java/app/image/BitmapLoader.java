/*
 * Loads an image from an HTTP or content URI, decodes it under a memory-aware policy and shows it
 * in one ImageView. decodeUri drives each load: HTTP sources go through resolveDiskSource (a
 * striped cache lock, a disk cache lookup, then fetchWithRetry and fetchOnce into a staging file),
 * while other URIs are reopened for each pass. Both paths read the bounds and the orientation,
 * pick a policy in resolvePolicy, may free or shrink the shown bitmap in releaseBeforeDecode,
 * decode at the size from computeSampleSize and rotate in applyOrientation. deliverBitmap then
 * bumps generation and runs applyBitmap on the main thread, which drops results from superseded
 * requests. reset and dispatchPending abort in-flight work; generation is guarded by this, and
 * pendingFetch by fetchLock.
 */
package app.image;

import app.playback.ImageDiskCache;
import app.playback.PlaybackAdapter;
import app.playback.RenderGate;
import app.playback.Resolution;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.capability.MediaSource2;
import app.task2.PositionTracker;
import app.update.BitMatrix;
import analytics.AnalyticsListener2;
import cast.extension.CastHandler;
import cast.extension.CastHelpers;
import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.player.exolegacy.LegacyMediaUtils;
import decode.LogBuilder;
import playback.events.ConnectionHost;
import player.legacy.LegacyPlayerUtils;
import receiver.support.ReceiverSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class BitmapLoader {

    /**
     * Used by deliverBitmap and releaseBeforeDecode to run view changes on the main thread while
     * the decode thread waits on a latch.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ImageView imageView;
    public final ImageLogger logger;
    /**
     * memoryCache plans decode targets (sample size, format, decode mode) in resolvePolicy and
     * decodeUri; sizedCache chooses the retention and byte budget in resolvePolicy.
     */
    public final AnalyticsListener2 memoryCache = new AnalyticsListener2();
    public final AnalyticsListener2 sizedCache = new AnalyticsListener2(24);
    /**
     * Holds the container, overlay view and previous bitmap of a running cross-fade; releaseImage
     * is called before every change to the shown bitmap so that at most one fade is in flight.
     */
    public final PlaybackAdapter transitionState = new PlaybackAdapter(24);
    /**
     * Guards only pendingFetch, so a fetch can be aborted from another thread without taking the
     * loader's own monitor.
     */
    public final Object fetchLock = new Object();
    /**
     * Told through recoverPresentation whenever a shown bitmap is recycled without a replacement,
     * in releaseCurrent and reset.
     */
    public SurfaceRecovery recycleListener;
    /**
     * When null, or when a source is not cacheable, every HTTP load downloads into the app cache
     * staging folder.
     */
    public ImageDiskCache diskCache;
    /**
     * Incremented under this lock by deliverBitmap and reset; applyBitmap keeps a bitmap only if
     * the value captured at delivery still matches, so a reset or a newer delivery makes older
     * pending applies recycle their bitmaps instead of showing them.
     */
    public volatile int generation;
    /**
     * The bitmap the view shows, owned by this loader: it is recycled when replaced unless a
     * cross-fade overlay takes it over, and its size feeds byteCount.
     */
    public Bitmap currentBitmap;
    /**
     * Set by createBridge to the image matrix in effect before the bridge was shown; applyBitmap
     * applies it once and clears it.
     */
    public Matrix currentMatrix;
    /**
     * Closer for the connection currently being fetched, published by fetchOnce so dispatchPending
     * and reset can abort a stalled download.
     */
    public StreamCloser pendingFetch;
    /**
     * In resolvePolicy its owner's memoryCache is asked to trim before the budget is recomputed.
     */
    public SurfaceRecovery retainedListener;

    public BitmapLoader(ImageView imageView, ImageLogger logger) {
        this.imageView = imageView;
        // A null logger falls back to the default sink, so logEvent and logError never need null
        // checks.
        this.logger = logger == null ? ImageLogger.DEFAULT_SINK : logger;
    }

    /**
     * Null streams are ignored and close failures are swallowed so that, inside finally blocks,
     * they cannot replace the decode result or the original exception.
     */
    public static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rotates or flips a decoded bitmap by its JPEG orientation value (1 means no change) and
     * reports the display size. For a 90-degree value the width and height are swapped: a
     * 4000x3000 source gives 3000x4000. The decoded bitmap may be sampled down, so the reported
     * size comes from the source bounds, not from the bitmap.
     */
    public static BitmapHolder applyOrientation(Bitmap bitmap, ImageLoadParams info, int orientation,
          int sourceWidth, int sourceHeight, CastHandler cancelCoordinator)
          throws DecodeCancelledException {
        Bitmap transformed = bitmap;
        try {
            checkCancelled(cancelCoordinator);
            if (bitmap != null && orientation != 1) {
                Matrix matrix = new Matrix();
                matrix.setValues(ReceiverSupport.orientationMatrix(
                      orientation, bitmap.getWidth(), bitmap.getHeight()));
                transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                      bitmap.getHeight(), matrix, false);
                // createBitmap can return the same instance when the matrix changes nothing, so
                // the input is recycled only when a separate copy was made.
                if (transformed != bitmap) {
                    bitmap.recycle();
                }
            }
            checkCancelled(cancelCoordinator);
            int displayWidth = ReceiverSupport.isRotated90(orientation)
                  ? sourceHeight : sourceWidth;
            int displayHeight = ReceiverSupport.isRotated90(orientation)
                  ? sourceWidth : sourceHeight;
            return new BitmapHolder(transformed, info, displayWidth, displayHeight);
        } catch (Exception | Error error) {
            if (transformed != null && !transformed.isRecycled()) {
                transformed.recycle();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            throw error;
        }
    }

    /**
     * Truncates toward zero, e.g. 2,499,999 ns gives 2 ms.
     */
    public static long elapsedMs(long startNs) {
        return (System.nanoTime() - startNs) / 1_000_000L;
    }

    /**
     * A load counts as cancelled when its thread is interrupted or the coordinator's condition no
     * longer holds; callers place this between each costly step so stale requests stop early.
     */
    public static void checkCancelled(CastHandler cancelCoordinator)
          throws DecodeCancelledException {
        if (Thread.currentThread().isInterrupted()
              || !cancelCoordinator.checkCondition()) {
            throw new DecodeCancelledException();
        }
    }

    /**
     * Only HTTP connections are checked; getResponseCode sends the request and blocks until the
     * status line arrives.
     */
    public static void checkResponse(URLConnection connection) throws IOException {
        if (!(connection instanceof HttpURLConnection)) {
            return;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        int status = http.getResponseCode();
        // A 503 becomes a DeferredAssetException carrying a wait clamped to 100..1000 ms. With
        // X-Cast-Deferred-Asset set to "1", X-Cast-Retry-After-Ms wins: "250" gives 250, "5000"
        // gives 1000. Otherwise Retry-After is read in seconds: "2" gives 2000, clamped to 1000. A
        // missing header parses "" and throws, which moves on to the next source; if both fail the
        // wait is 300 ms.
        if (status == HttpURLConnection.HTTP_UNAVAILABLE) {
            boolean deferredAsset = "1".equals(http.getHeaderField("X-Cast-Deferred-Asset"));
            String retryAfterSeconds = http.getHeaderField("Retry-After");
            String retryAfterMs = deferredAsset ? http.getHeaderField("X-Cast-Retry-After-Ms") : null;
            long waitMs;
            try {
                waitMs = Math.max(100L, Math.min(1_000L,
                      Long.parseLong(retryAfterMs == null ? "" : retryAfterMs.trim())));
            } catch (Exception ignored) {
                try {
                    waitMs = Math.max(100L, Math.min(1_000L,
                          Long.parseLong(retryAfterSeconds == null
                                ? "" : retryAfterSeconds.trim()) * 1_000L));
                } catch (Exception ignoredAgain) {
                    waitMs = 300L;
                }
            }
            throw new DeferredAssetException(waitMs, deferredAsset);
        }
        // Any other 4xx or 5xx status fails the fetch; fetchWithRetry does not catch
        // HttpStatusException, so such failures are not retried.
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            throw new HttpStatusException(status);
        }
    }

    /**
     * Runs on the main thread. The generation is compared under the same lock deliverBitmap and
     * reset use to change it; a stale bitmap is recycled here because no other code holds it.
     */
    public void applyBitmap(int requestGeneration, Bitmap bitmap, Coordinator retryPolicy) {
        boolean accepted;
        synchronized (this) {
            accepted = requestGeneration == generation;
        }
        if (!accepted) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return;
        }
        // The previous bitmap is kept until the end: it either becomes the fade overlay's content
        // or is recycled after the new one is in the view.
        Bitmap previousBitmap = currentBitmap;
        currentBitmap = bitmap;
        long applyStartNs = System.nanoTime();
        imageView.clearAnimation();
        imageView.setAlpha(1f);
        imageView.setImageBitmap(bitmap);
        // The matrix saved by createBridge is restored for the new image and consumed, so it is
        // applied at most once.
        Matrix imageMatrix = currentMatrix;
        currentMatrix = null;
        if (imageMatrix != null) {
            imageView.setImageMatrix(imageMatrix);
        }
        // Ends any earlier fade so its overlay and bitmap are released before a new overlay is
        // built.
        transitionState.releaseImage();
        boolean transitionStarted = false;
        // Cross-fade: lay the previous bitmap over the view and fade it out.
        if (imageView != null && retryPolicy != null && previousBitmap != null
              && !previousBitmap.isRecycled() && retryPolicy.doubleBuffer && retryPolicy.fade) {
            // The overlay only works inside a FrameLayout. It is inserted just above the image
            // view, copies its layout params (or matches the parent) and its matrix so it covers
            // the same pixels, and fades out over 160 ms. transitionState records the container,
            // overlay and bitmap so AnimationEndListener or the next releaseImage can remove them.
            ViewParent parent = imageView.getParent();
            if (parent instanceof FrameLayout) {
                ViewGroup container = (FrameLayout) parent;
                ImageView fadeView = new ImageView(imageView.getContext());
                fadeView.setScaleType(ImageView.ScaleType.MATRIX);
                fadeView.setImageMatrix(new Matrix(imageView.getImageMatrix()));
                fadeView.setImageBitmap(previousBitmap);
                fadeView.setAlpha(1f);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams
                      ? new FrameLayout.LayoutParams((FrameLayout.LayoutParams) layoutParams)
                      : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                container.addView(fadeView, container.indexOfChild(imageView) + 1, params);
                transitionState.primary = container;
                transitionState.secondary = fadeView;
                transitionState.tertiary = previousBitmap;
                Animation fadeOut = new AlphaAnimation(1f, 0f);
                fadeOut.setDuration(160L);
                fadeOut.setAnimationListener(new AnimationEndListener(transitionState, fadeView));
                fadeView.startAnimation(fadeOut);
                transitionStarted = true;
            }
        }
        String eventElapsedMs = String.valueOf(elapsedMs(applyStartNs));
        StringBuilder event = new StringBuilder();
        event.append("bitmap=")
              .append(bitmap.getWidth())
              .append('x')
              .append(bitmap.getHeight());
        event.append(" doubleBuffer=");
        event.append(retryPolicy.doubleBuffer);
        event.append(" fade=");
        event.append(retryPolicy.fade);
        event.append(" elapsedMs=");
        event.append(eventElapsedMs);
        logEvent("apply-bitmap", event.toString());
        // The old bitmap is recycled only when no fade took ownership of it and it is not the
        // bitmap just applied.
        if (!transitionStarted && previousBitmap != null && previousBitmap != bitmap
              && !previousBitmap.isRecycled()) {
            previousBitmap.recycle();
        }
    }

    /**
     * Fade and double-buffer flags come from decoded.info.retryPolicy. The generation bump makes
     * any earlier apply still queued on the main thread discard its bitmap.
     */
    public void deliverBitmap(BitmapHolder decoded, Coordinator retryPolicy)
          throws InterruptedException {
        if (decoded == null || decoded.bitmap == null || decoded.bitmap.isRecycled()) {
            throw new IllegalArgumentException("IMAGE_DECODE_FAILED");
        }
        int requestGeneration;
        synchronized (this) {
            generation = generation + 1;
            requestGeneration = generation;
        }
        Bitmap bitmapToApply = decoded.bitmap;
        Coordinator policyToApply = decoded.info.retryPolicy;
        // On the main thread the apply runs inline; posting and then waiting on the latch there
        // would block the very looper that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyBitmap(requestGeneration, bitmapToApply, policyToApply);
        } else {
            // Off the main thread the apply is posted and the caller waits up to 2 s; an error
            // raised on the main thread comes back through the one-slot array and is rethrown
            // wrapped in IllegalStateException.
            CountDownLatch applied = new CountDownLatch(1);
            Throwable[] applyError = new Throwable[1];
            mainHandler.post(new BitmapDeliveryTask(this, requestGeneration, bitmapToApply,
                  policyToApply, applyError, applied));
            if (!applied.await(2_000, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Timed out applying bitmap on main thread.");
            }
            if (applyError[0] != null) {
                throw new IllegalStateException(applyError[0]);
            }
        }
        // keepAlive is set only after a successful apply, so a timeout or apply error leaves it
        // unset.
        decoded.keepAlive = true;
    }

    /**
     * The closer is taken and cleared under fetchLock so this path runs it at most once, and it
     * runs on the shared executor so closing a blocked connection does not stall the caller; if
     * the executor rejects it, the close is dropped.
     */
    public void dispatchPending() {
        StreamCloser fetch;
        synchronized (fetchLock) {
            fetch = pendingFetch;
            pendingFetch = null;
        }
        if (fetch != null) {
            try {
                StreamCloser.sharedExecutor.execute(fetch);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Only mode 1 with double buffering gets the full memory analysis; any other policy passes
     * through, flagged with whether a bitmap is shown. Otherwise a decode is planned with the
     * fallback policy and sizedCache picks retention and budgets from a fresh memory snapshot and
     * byteCount.
     */
    public ImageLoadParams resolvePolicy(String mimeType, int orientation, int sourceWidth,
          int sourceHeight, Resolution display, Coordinator preferredPolicy,
          boolean writeComplete, String trace, long origin) {
        if (preferredPolicy.mode != 1 || !preferredPolicy.doubleBuffer) {
            return ImageLoadParams.create(preferredPolicy, byteCount() > 0);
        }
        Coordinator fallback = Coordinator.fallback();
        LogBuilder optimistic = memoryCache.plan(
              mimeType, sourceWidth, sourceHeight, orientation, display, fallback);
        PositionTracker policyBudget = PositionTracker.memorySnapshot();
        int decodedBytes = byteCount();
        ImageLoadParams info = sizedCache.selectPolicy(
              optimistic, sourceWidth, sourceHeight, decodedBytes, writeComplete, policyBudget);
        // When a bitmap is shown and retention is not 2, a trim on the retained owner is tried; if
        // it freed something, the selection is redone with a new snapshot and both outcomes are
        // logged.
        if (byteCount() > 0 && info.retention != 2) {
            SurfaceRecovery retained = retainedListener;
            if (retained != null && retained.owner.memoryCache.trimMemory()) {
                PositionTracker reclaimedBudget = PositionTracker.memorySnapshot();
                int reclaimedDecodedBytes = byteCount();
                ImageLoadParams afterReclaim = sizedCache.selectPolicy(optimistic,
                      sourceWidth, sourceHeight, reclaimedDecodedBytes,
                      writeComplete, reclaimedBudget);
                logTiming(origin, trace, "memory-reclaim", "before="
                      + CastHelpers.releaseModeName(info.retention) + " after="
                      + CastHelpers.releaseModeName(afterReclaim.retention)
                      + " availableBefore=" + info.downloadedBytes
                      + " availableAfter=" + afterReclaim.downloadedBytes);
                info = afterReclaim;
            }
        }
        // With verified source info, a positive contentLength and mode 1, the params may be
        // upgraded to reserve room for the next image. nextBytes is the estimate at the planned
        // sample size, doubled (saturating), and doubled again unless decodeMode is 1: an estimate
        // of 8 MB gives 16 MB, or 32 MB. protectedCurrent is 0 for release levels 0 and 4, a fixed
        // amount for 2 and 3, and all of rangeStart otherwise. The upgrade is kept only if both
        // fit checks pass.
        if (writeComplete && info.contentLength > 0 && info.retryPolicy.mode == 1) {
            long selectedCapacity = AnalyticsListener2.estimateBytes(
                  sourceWidth, sourceHeight, ((ConnectionHost) optimistic.target).sampleSize);
            long diskCapacity = ReceiverSupport.saturatedAdd(selectedCapacity, selectedCapacity);
            long currentReserve = ReceiverSupport.workspaceFor(diskCapacity);
            long nextBytes = diskCapacity;
            if (optimistic.decodeMode != 1) {
                nextBytes = ReceiverSupport.saturatedAdd(diskCapacity, diskCapacity);
            }
            int releaseLevel = AirPlayStatusCodes.retentionLevel(info.retention);
            long protectedCurrent = releaseLevel == 0 || releaseLevel == 4 ? 0L
                  : releaseLevel == 2 ? 1_843_200L
                  : releaseLevel == 3 ? 460_800L : info.rangeStart;
            long nextLimit = Math.max(0L, info.rangeStart - protectedCurrent);
            boolean nextFits = ReceiverSupport.fitsWithReserve(
                  ReceiverSupport.saturatedAdd(info.downloadedBytes, nextLimit),
                  ReceiverSupport.saturatedAdd(nextBytes, currentReserve), info.maxBytes);
            boolean totalFits = ReceiverSupport.fitsWithin(
                  ReceiverSupport.saturatedAdd(protectedCurrent, nextBytes),
                  info.contentLength);
            if (nextFits && totalFits) {
                info = new ImageLoadParams(info.retryPolicy, info.retention,
                      new PositionTracker(info.contentLength, info.downloadedBytes, 7),
                      info.rangeStart, nextBytes, currentReserve, info.maxBytes, 1);
            }
        }
        String priorityName = CastHelpers.bitmapConfigName(info.priority);
        Coordinator purePolicy = info.retryPolicy;
        String selectedReleaseName = CastHelpers.releaseModeName(info.retention);
        logTiming(origin, trace, "memory-policy", "sourceInfoComplete=" + writeComplete
              + " decodeConfig=" + priorityName + " selected=" + CastHelpers.thermalLevelName(purePolicy.mode)
              + " doubleBuffer=" + purePolicy.doubleBuffer
              + " fade=" + purePolicy.fade + " retention=" + selectedReleaseName
              + " maxBytes=" + info.contentLength
              + " usedBytes=" + info.remainingBytes
              + " availableBytes=" + info.downloadedBytes
              + " currentBytes=" + info.rangeStart
              + " nextBytes=" + info.rangeEnd
              + " workspaceBytes=" + info.prefetchBytes
              + " reserveBytes=" + info.maxBytes);
        return info;
    }

    /**
     * Creation in the disk cache folder is done under the cache's monitor; any failure there falls
     * back to a staging folder in the app cache. The second isDirectory test covers another thread
     * creating that folder between the first test and mkdirs.
     */
    public File createStagingFile() throws IOException {
        ImageDiskCache cache = diskCache;
        File diskFile = null;
        if (cache != null) {
            synchronized (cache) {
                File directory = cache.cacheDir;
                if (directory.isDirectory() || directory.mkdirs()) {
                    try {
                        diskFile = File.createTempFile("image-", ".download", cache.cacheDir);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (diskFile != null) {
            return diskFile;
        }
        File stagingDirectory = new File(imageView.getContext().getCacheDir(),
              "cast-sdk-image-staging");
        if (!stagingDirectory.isDirectory() && !stagingDirectory.mkdirs()
              && !stagingDirectory.isDirectory()) {
            throw new IOException("Unable to create image staging directory.");
        }
        return File.createTempFile("image-", ".download", stagingDirectory);
    }

    /**
     * Zero when nothing is shown or the bitmap was recycled; resolvePolicy, computeSampleSize and
     * releaseBeforeDecode use it as the memory already in use.
     */
    public int byteCount() {
        Bitmap current = currentBitmap;
        return current != null && !current.isRecycled() ? current.getByteCount() : 0;
    }

    /**
     * Decodes one image and returns it with its policy and display size, without touching the view
     * except through releaseBeforeDecode. Failures surface as IllegalArgumentException codes, IO
     * errors or cancellation, and every stream opened here is closed in a finally.
     */
    public BitmapHolder decodeUri(Uri uri, String contentType, Resolution display,
          Coordinator retryPolicy, String traceId, long startNs,
          CastHandler cancelCoordinator, MediaSource2 cacheSource)
          throws IOException, InterruptedException {
        long decodeStartNs = System.nanoTime();
        logTiming(startNs, traceId, "decode-start", "uri=" + uri
              + " mime=" + contentType
              + " display=" + display.width + "x" + display.height);
        // An unknown type is allowed only for HTTP URIs, because the bounds decode or the response
        // content type may still reveal it; other URIs fail at once.
        String mimeType = ReceiverSupport.firstImageUrl(contentType,
              uri.toString());
        boolean httpUri = mimeType.length() == 0
              && LegacyMediaUtils.isHttpUri(uri);
        if (mimeType.length() == 0 && !httpUri) {
            throw new IllegalArgumentException("IMAGE_UNSUPPORTED_FORMAT");
        }
        // Every HTTP URI takes the file path, even when its type is already known, so the body is
        // downloaded once and reread from disk for each pass.
        boolean healthyDiskSource = LegacyMediaUtils.isHttpUri(uri);
        BitmapHolder decoded;
        if (healthyDiskSource) {
            TempFileHandle source = resolveDiskSource(uri, traceId, startNs,
                  cacheSource, cancelCoordinator);
            try {
                // The same file is opened four times (bounds, header probe, orientation, decode)
                // because each reader consumes its stream.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                long boundsNs = System.nanoTime();
                InputStream boundsStream = new FileInputStream(source.file);
                try {
                    BitmapFactory.decodeStream(boundsStream, null, bounds);
                } finally {
                    closeQuietly(boundsStream);
                }
                logTiming(startNs, traceId, "bounds-decode", "source="
                      + bounds.outWidth + 'x' + bounds.outHeight
                      + " outMime=" + bounds.outMimeType
                      + " elapsedMs=" + elapsedMs(boundsNs));
                if (mimeType.length() == 0) {
                    mimeType = ReceiverSupport.firstImageUrl(bounds.outMimeType, source.label);
                }
                if (mimeType.length() == 0) {
                    throw new IllegalArgumentException("IMAGE_UNSUPPORTED_FORMAT");
                }
                InputStream probeStream = new FileInputStream(source.file);
                Resolution actualSize;
                try {
                    actualSize = LegacyPlayerUtils.probeImageDimensions(probeStream);
                } finally {
                    closeQuietly(probeStream);
                }
                // True only when an independent header probe agrees with the bounds decode and
                // both sizes are positive; it becomes writeComplete in resolvePolicy and gates the
                // next-image upgrade there.
                boolean sourceLengthVerified = actualSize.width > 0
                      && actualSize.height > 0
                      && actualSize.width == bounds.outWidth
                      && actualSize.height == bounds.outHeight;
                int sourceOrientation;
                InputStream orientationStream = new FileInputStream(source.file);
                try {
                    sourceOrientation = LegacyMediaUtils.readJpegOrientation(orientationStream);
                } finally {
                    closeQuietly(orientationStream);
                }
                ImageLoadParams decodeInfo = resolvePolicy(mimeType,
                      sourceOrientation, bounds.outWidth,
                      bounds.outHeight, display, retryPolicy,
                      sourceLengthVerified, traceId, startNs);
                LogBuilder plan = memoryCache.plan(mimeType,
                      bounds.outWidth, bounds.outHeight,
                      sourceOrientation, display, decodeInfo.retryPolicy);
                ConnectionHost target = (ConnectionHost) plan.target;
                logTiming(startNs, traceId, "decode-plan",
                      "format=" + CastHelpers.imageFormatName(
                      plan.format)
                      + " source=" + bounds.outWidth + 'x'
                      + bounds.outHeight + " target=" + target.width
                      + 'x' + target.height + " inSampleSize="
                      + target.sampleSize + " memoryPolicy="
                      + CastHelpers.thermalLevelName(
                      decodeInfo.retryPolicy.mode)
                      + " doubleBuffer=" + decodeInfo.retryPolicy.doubleBuffer
                      + " fade=" + decodeInfo.retryPolicy.fade
                      + " retention=" + CastHelpers.releaseModeName(
                      decodeInfo.retention));
                // Runs before the new bitmap is allocated so the shown one can be shrunk to a
                // bridge or freed first, lowering peak memory.
                releaseBeforeDecode(decodeInfo, traceId, startNs,
                      cancelCoordinator);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = computeSampleSize(sourceOrientation,
                      bounds, plan, decodeInfo);
                // Priority 1 decodes at 4 bytes per pixel; anything else at 2, with dithering only
                // for priority 2. computeSampleSize uses the same 4/2 split.
                options.inPreferredConfig = decodeInfo.priority == 1
                      ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                options.inDither = decodeInfo.priority == 2;
                InputStream decodeStream = new FileInputStream(source.file);
                Bitmap loaded;
                long decodeBitmapNs = System.nanoTime();
                try {
                    loaded = BitmapFactory.decodeStream(decodeStream, null, options);
                } finally {
                    closeQuietly(decodeStream);
                }
                logBitmapDecode(traceId, startNs, decodeBitmapNs, loaded, decodeInfo);
                decoded = applyOrientation(loaded, decodeInfo, sourceOrientation,
                      bounds.outWidth, bounds.outHeight, cancelCoordinator);
            } finally {
                // Closed on every path, including cancellation and decode failure, once the bitmap
                // no longer needs the file.
                source.close();
            }
        } else {
            // Non-HTTP sources are reopened through openStream for each pass; the source is
            // treated as fully known, so writeComplete is true here.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitMatrix boundsOpen = openStream(uri);
            InputStream boundsInput = (InputStream) boundsOpen.stream;
            long boundsNs = System.nanoTime();
            try {
                BitmapFactory.decodeStream(boundsInput, null, bounds);
            } finally {
                closeQuietly(boundsInput);
            }
            logTiming(startNs, traceId, "bounds-decode", "source="
                  + bounds.outWidth + 'x' + bounds.outHeight
                  + " outMime=" + bounds.outMimeType
                  + " elapsedMs=" + elapsedMs(boundsNs));
            if (mimeType.length() == 0) {
                mimeType = ReceiverSupport.firstImageUrl(bounds.outMimeType,
                      (String) boundsOpen.contentType);
            }
            if (mimeType.length() == 0) {
                throw new IllegalArgumentException("IMAGE_UNSUPPORTED_FORMAT");
            }
            int sourceOrientation;
            BitMatrix orientationOpen = openStream(uri);
            InputStream orientationInput = (InputStream) orientationOpen.stream;
            try {
                sourceOrientation = LegacyMediaUtils.readJpegOrientation(orientationInput);
            } finally {
                closeQuietly(orientationInput);
            }
            ImageLoadParams info = resolvePolicy(mimeType, sourceOrientation,
                  bounds.outWidth, bounds.outHeight, display, retryPolicy,
                  true, traceId, startNs);
            LogBuilder plan = memoryCache.plan(mimeType, bounds.outWidth,
                  bounds.outHeight, sourceOrientation, display, info.retryPolicy);
            ConnectionHost target = (ConnectionHost) plan.target;
            logTiming(startNs, traceId, "decode-plan",
                  "format=" + CastHelpers.imageFormatName(plan.format)
                  + " source=" + bounds.outWidth + 'x' + bounds.outHeight
                  + " target=" + target.width + 'x' + target.height
                  + " inSampleSize=" + target.sampleSize
                  + " memoryPolicy="
                  + CastHelpers.thermalLevelName(info.retryPolicy.mode)
                  + " doubleBuffer=" + info.retryPolicy.doubleBuffer
                  + " fade=" + info.retryPolicy.fade
                  + " retention="
                  + CastHelpers.releaseModeName(info.retention));
            releaseBeforeDecode(info, traceId, startNs, cancelCoordinator);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = computeSampleSize(sourceOrientation, bounds,
                  plan, info);
            options.inPreferredConfig = info.priority == 1
                  ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            options.inDither = info.priority == 2;
            BitMatrix decodeOpen = openStream(uri);
            InputStream decodeInput = (InputStream) decodeOpen.stream;
            Bitmap loaded;
            long decodeNs = System.nanoTime();
            try {
                loaded = BitmapFactory.decodeStream(decodeInput, null, options);
            } finally {
                closeQuietly(decodeInput);
            }
            logBitmapDecode(traceId, startNs, decodeNs, loaded, info);
            decoded = applyOrientation(loaded, info, sourceOrientation,
                  bounds.outWidth, bounds.outHeight, cancelCoordinator);
        }
        // BitmapFactory returns null for data it cannot decode, and applyOrientation passes that
        // null through, so the failure is reported here.
        if (decoded.bitmap == null) {
            throw new IllegalArgumentException("IMAGE_DECODE_FAILED");
        }
        StringBuilder decodeSuccess = new StringBuilder();
        decodeSuccess.append("uri=").append(uri);
        decodeSuccess.append(" bitmap=").append(decoded.getWidth());
        decodeSuccess.append('x').append(decoded.getHeight());
        decodeSuccess.append(" memoryPolicy=");
        decodeSuccess.append(CastHelpers.thermalLevelName(decoded.info.retryPolicy.mode));
        decodeSuccess.append(" doubleBuffer=").append(decoded.info.retryPolicy.doubleBuffer);
        decodeSuccess.append(" retention=");
        decodeSuccess.append(CastHelpers.releaseModeName(decoded.info.retention));
        decodeSuccess.append(" elapsedMs=").append(elapsedMs(decodeStartNs));
        logEvent("decode-success", decodeSuccess.toString());
        logTiming(startNs, traceId, "decode-end", "bitmap="
              + decoded.getWidth() + 'x' + decoded.getHeight());
        return decoded;
    }

    /**
     * Logs the requested and the actual bitmap config, since the decoder may not honour the
     * request; a null bitmap is logged as "null" with 0 bytes.
     */
    public void logBitmapDecode(String traceId, long startNs, long decodeStartNs, Bitmap bitmap,
          ImageLoadParams info) {
        StringBuilder event = new StringBuilder();
        event.append("elapsedMs=").append(elapsedMs(decodeStartNs));
        event.append(" requestedConfig=").append(CastHelpers.bitmapConfigName(info.priority));
        event.append(" actualConfig=").append(bitmap == null ? "null" : bitmap.getConfig());
        event.append(" bitmapBytes=").append(bitmap == null ? 0 : bitmap.getByteCount());
        logTiming(startNs, traceId, "bitmap-decode", event.toString());
    }

    public void logEvent(String phase, String message) {
        logger.logInfo("image-" + phase, message);
    }

    /**
     * A startNs of zero or less means there is no origin time, and -1 is logged as the elapsed
     * value.
     */
    public void logTiming(long startNs, String traceId, String phase, String details) {
        long elapsedMs = startNs <= 0 ? -1 : (System.nanoTime() - startNs) / 1_000_000L;
        logEvent("timing", "trace=" + traceId + " phase=" + phase + " elapsedMs=" + elapsedMs
              + ' ' + details);
    }

    public void logError(String phase, String message, Throwable throwable) {
        logger.logError("image-" + phase, message, throwable);
    }

    /**
     * HTTP sources get an 8 s connect and a 15 s read timeout but no status check; other URIs go
     * through the content resolver, which also supplies the type.
     */
    public BitMatrix openStream(Uri uri) throws IOException {
        if (LegacyMediaUtils.isHttpUri(uri)) {
            URL url = URI.create(uri.toString()).toURL();
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            return new BitMatrix(connection.getInputStream(), connection.getContentType());
        }
        return new BitMatrix(imageView.getContext().getContentResolver().openInputStream(uri),
                imageView.getContext().getContentResolver().getType(uri));
    }

    /**
     * Without rotation the planned sample size is used. With rotation the size is doubled until
     * the output fits the budget; each step uses a ceiling division, so 4001 pixels at sample 2
     * give 2001.
     */
    public int computeSampleSize(int orientation, BitmapFactory.Options bounds, LogBuilder plan,
          ImageLoadParams info) {
        int target = ((ConnectionHost) plan.target).sampleSize;
        if (orientation == 1) {
            return target;
        }
        // A rotated decode needs room for the rotated copy as well.
        int bytesPerPixel = info.priority == 1 ? 4 : 2;
        long currentBytes = byteCount();
        PositionTracker budget = PositionTracker.memorySnapshot();
        int sampleSize = Math.max(1, target);
        long budgetLimit = ReceiverSupport.reserveFor(budget.minimum);
        // Example: 4000x3000 at 4 bytes and sample 1 is 48 MB, nextBytes 96 MB plus workspace; if
        // that does not fit, sample 2 gives 2000x1500, 12 MB, and so on. The loop gives up when
        // the output is already 1x1 or doubling would overflow int.
        while (true) {
            long sampledWidth = Math.max(1L, (bounds.outWidth + (long) sampleSize - 1L)
                  / (long) sampleSize);
            long sampledHeight = Math.max(1L, (bounds.outHeight + (long) sampleSize - 1L)
                  / (long) sampleSize);
            long pixels = sampledWidth * sampledHeight;
            long pixelBytes = Math.max(1, bytesPerPixel);
            long outputBytes = Long.MAX_VALUE;
            // Above this product the multiply would overflow, so outputBytes stays at
            // Long.MAX_VALUE and the fit checks fail.
            if (pixels <= Long.MAX_VALUE / pixelBytes) {
                outputBytes = pixels * pixelBytes;
            }
            long nextBytes = ReceiverSupport.saturatedAdd(outputBytes, outputBytes);
            long retainedBytes = ReceiverSupport.saturatedAdd(nextBytes,
                  ReceiverSupport.workspaceFor(outputBytes));
            if (ReceiverSupport.fitsWithReserve(budget.maximum, retainedBytes, budgetLimit)
                  && ReceiverSupport.fitsWithin(
                        ReceiverSupport.saturatedAdd(currentBytes, nextBytes), budget.minimum)) {
                return sampleSize;
            }
            if ((sampledWidth == 1L && sampledHeight == 1L)
                  || sampleSize > Integer.MAX_VALUE / 2) {
                throw new IllegalArgumentException("IMAGE_DECODE_FAILED");
            }
            sampleSize *= 2;
        }
    }

    /**
     * Must run on the main thread since it changes the view. Retention 3 tries a 1280x720 bridge,
     * then 640x360; retention 4 tries only 640x360. True means a bridge now replaces the bitmap;
     * otherwise the view is cleared, the bitmap recycled and false returned.
     */
    public boolean releaseCurrent(ImageLoadParams info, String traceId, long startNs) {
        if (info.retention == 3
              && createBridge(1_280, 720, startNs, traceId)) {
            return true;
        }
        if ((info.retention == 3
              || info.retention == 4)
              && createBridge(640, 360, startNs, traceId)) {
            return true;
        }
        Bitmap released = currentBitmap;
        currentBitmap = null;
        currentMatrix = null;
        transitionState.releaseImage();
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        if (released != null && !released.isRecycled()) {
            released.recycle();
        }
        // The listener is told only when something was actually shown.
        if (released != null) {
            SurfaceRecovery listener = recycleListener;
            if (listener != null) {
                listener.recoverPresentation();
            }
        }
        logTiming(startNs, traceId, "single-buffer-release-current", "released=true");
        return false;
    }

    /**
     * Nothing is done when no bitmap is shown or retention is 1 or 2. A stale request skips the
     * release so it cannot blank the screen for a newer load. Off the main thread the release is
     * posted and awaited for up to 2 s, and retained[0] reports whether a bridge was kept.
     */
    public void releaseBeforeDecode(ImageLoadParams info, String traceId, long startNs,
          CastHandler cancelCoordinator)
          throws InterruptedException {
        if (byteCount() == 0 || info.retention == 1
              || info.retention == 2) {
            return;
        }
        if (!cancelCoordinator.checkCondition()) {
            logTiming(startNs, traceId, "single-buffer-release-skip",
                  "reason=stale-request");
            return;
        }
        CountDownLatch released = new CountDownLatch(1);
        boolean[] retained = new boolean[1];
        // On the main thread the release runs inline and its result is not logged.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseCurrent(info, traceId, startNs);
            return;
        }
        mainHandler.post(new DecodeTask(
                this, retained, info, traceId, startNs, released));
        if (!released.await(2_000, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException(
                    "Timed out releasing bitmap on main thread.");
        }
        if (retained[0]) {
            logTiming(startNs, traceId, "bridge-ready", "retained=true");
        }
    }

    public TempFileHandle resolveDiskSource(Uri uri, String traceId, long startNs,
          MediaSource2 cacheSource, CastHandler cancelCoordinator)
          throws IOException, InterruptedException {
        if (diskCache == null || !diskCache.isCacheable(cacheSource)) {
            return fetchWithRetry(uri, traceId, startNs, cancelCoordinator);
        }
        // Striped lock: only one request downloads a given cache key at a time.
        Filters fill = null;
        // The slot is the key's hash with the sign bit masked off, modulo the stripe count. A busy
        // slot is waited on for up to 100 ms, then cancellation is rechecked and the loop retries,
        // so a cancelled request does not wait indefinitely behind another download.
        while (fill == null) {
            checkCancelled(cancelCoordinator);
            ImageDiskCache stripedCache = diskCache;
            int slot = ImageDiskCache.buildKey(cacheSource).hashCode() & 0x7fffffff;
            RenderGate[] locks = stripedCache.slots;
            RenderGate lock = locks[slot % locks.length];
            synchronized (lock) {
                if (lock.active) {
                    lock.wait(100L);
                }
                if (lock.active) {
                    continue;
                }
                lock.active = true;
                fill = new Filters(lock);
            }
        }
        // The claim on the slot is closed in the finally whatever the outcome.
        try {
            checkCancelled(cancelCoordinator);
            // The cache is checked only after the slot is claimed, so a second request for the
            // same key reuses the file the first one stored instead of downloading it again.
            TempFileHandle committed = diskCache.open(cacheSource,
                  System.currentTimeMillis(), cacheSource.mimeType);
            if (committed != null) {
                logEvent("disk-hit", "uri=" + uri + " bytes="
                      + Math.max(0L, committed.file.length()));
                logTiming(startNs, traceId, "disk-hit", "bytes="
                      + Math.max(0L, committed.file.length()) + " uri=" + uri);
                return committed;
            }
            TempFileHandle downloaded = fetchWithRetry(uri, traceId,
                  startNs, cancelCoordinator);
            // The download is offered to the cache; if it is stored, the staging handle is closed
            // and the cache copy returned, otherwise the staging file itself is returned.
            TempFileHandle cached = diskCache.openExisting(cacheSource, downloaded.file,
                  System.currentTimeMillis(), downloaded.label);
            if (cached != null) {
                downloaded.close();
                logEvent("disk-write", "uri=" + uri + " bytes="
                      + Math.max(0L, cached.file.length()) + " written=true");
                return cached;
            }
            logEvent("disk-write", "uri=" + uri + " bytes="
                  + Math.max(0L, downloaded.file.length()) + " written=false");
            return downloaded;
        } finally {
            fill.close();
        }
    }

    /**
     * The closer is published before any network work so dispatchPending can abort a connection
     * that stalls while opening or reading. The request asks for image types, sends DLNA
     * content-features and transfer-mode headers and closes the connection after use.
     */
    public TempFileHandle fetchOnce(Uri uri, int attempt, String traceId, long startNs,
          CastHandler cancelCoordinator) throws IOException {
        checkCancelled(cancelCoordinator);
        URL url = URI.create(uri.toString()).toURL();
        URLConnection connection = url.openConnection();
        StreamCloser closer = new StreamCloser(connection);
        synchronized (fetchLock) {
            pendingFetch = closer;
        }
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent",
              "PelviLia/0.1 Android UPnP/1.0 DLNADOC/1.50");
        connection.setRequestProperty("Accept", "image/jpeg,image/png,*/*");
        connection.setRequestProperty("getContentFeatures.dlna.org", "1");
        connection.setRequestProperty("transferMode.dlna.org", "Interactive");
        connection.setRequestProperty("Connection", "close");
        logEvent("fetch-start", "uri=" + uri
              + " attempt=" + attempt
              + " headers=User-Agent,Accept,getContentFeatures.dlna.org,transferMode.dlna.org,Connection");
        logTiming(startNs, traceId, "fetch-start", "attempt=" + attempt + " uri=" + uri);
        long openStartNs = System.nanoTime();
        File staging = null;
        boolean copied = false;
        try {
            checkCancelled(cancelCoordinator);
            checkResponse(connection);
            checkCancelled(cancelCoordinator);
            int contentLength = connection.getContentLength();
            // A body declared larger than the cap is rejected before reading; an unknown length
            // (-1) passes and is left to copyImageToFile.
            if (contentLength > 33_554_432) {
                throw new IllegalArgumentException("IMAGE_SOURCE_TOO_LARGE");
            }
            InputStream source = connection.getInputStream();
            closer.setStream(source);
            checkCancelled(cancelCoordinator);
            StringBuilder openSummary = new StringBuilder();
            openSummary.append("attempt=").append(attempt);
            openSummary.append(" contentLength=").append(contentLength);
            openSummary.append(" contentType=").append(connection.getContentType());
            openSummary.append(" openElapsedMs=").append(elapsedMs(openStartNs));
            logTiming(startNs, traceId, "fetch-open", openSummary.toString());
            long readStartNs = System.nanoTime();
            staging = createStagingFile();
            long bytesCopied = LegacyPlayerUtils.copyImageToFile(source, staging,
                  contentLength, cancelCoordinator);
            checkCancelled(cancelCoordinator);
            logEvent("fetch-success",
                  "uri=" + uri
                  + " attempt=" + attempt
                  + " contentType=" + connection.getContentType()
                  + " contentLength=" + contentLength
                  + " bytes=" + bytesCopied);
            logTiming(startNs, traceId, "fetch-end", "attempt=" + attempt
                  + " contentType=" + connection.getContentType()
                  + " contentLength=" + contentLength + " bytes=" + bytesCopied
                  + " readElapsedMs=" + elapsedMs(readStartNs));
            // copied is set only after the whole body is written and cancellation checked again.
            // The finally clears pendingFetch only if it still holds this closer, since a later
            // fetch may have replaced it, closes the connection, and deletes a partial staging
            // file.
            copied = true;
            return new TempFileHandle(staging, connection.getContentType(), true, null);
        } finally {
            synchronized (fetchLock) {
                if (pendingFetch == closer) {
                    pendingFetch = null;
                }
            }
            closer.run();
            if (!copied && staging != null && staging.exists()) {
                staging.delete();
            }
        }
    }

    /**
     * Non-deferred 503s, connection failures and timeouts share a budget of two retries, so at
     * most three such attempts. Deferred 503s do not use that budget; they retry only while the
     * elapsed time plus the wait stays within 10 s, e.g. after 9.5 s a 1000 ms wait throws. Other
     * errors propagate at once.
     */
    public TempFileHandle fetchWithRetry(Uri uri, String traceId, long startNs,
          CastHandler cancelCoordinator) throws IOException, InterruptedException {
        long decodeStartNs = System.nanoTime();
        int attemptNumber = 0;
        int linearRetryCount = 0;
        while (true) {
            checkCancelled(cancelCoordinator);
            attemptNumber++;
            try {
                return fetchOnce(uri, attemptNumber, traceId, startNs,
                      cancelCoordinator);
            } catch (DeferredAssetException retry) {
                boolean deferredAsset = retry.retryable;
                logError("fetch-retry",
                      "uri=" + uri
                      + " attempt=" + attemptNumber
                      + " deferred=" + deferredAsset
                      + " error=" + DeferredAssetException.class.getSimpleName()
                      + " message=" + retry.getMessage(), retry);
                long retryMs = retry.waitMs;
                if (!deferredAsset) {
                    if (linearRetryCount >= 2) {
                        throw retry;
                    }
                    linearRetryCount++;
                } else {
                    long elapsedMs = elapsedMs(decodeStartNs);
                    if (elapsedMs < 0 || retryMs <= 0
                          || elapsedMs + retryMs > 10_000) {
                        throw retry;
                    }
                }
                checkCancelled(cancelCoordinator);
                // The wait comes from checkResponse, between 100 and 1000 ms; a sleep interrupted
                // by cancellation throws InterruptedException to the caller.
                Thread.sleep(retryMs);
            } catch (ConnectException | SocketTimeoutException retry) {
                logError("fetch-retry",
                      "uri=" + uri
                      + " attempt=" + attemptNumber
                      + " error=" + retry.getClass().getSimpleName()
                      + " message=" + retry.getMessage(), retry);
                if (linearRetryCount >= 2) {
                    throw retry;
                }
                linearRetryCount++;
                checkCancelled(cancelCoordinator);
                // Connection failures and timeouts wait a fixed 300 ms before the next attempt.
                Thread.sleep(300L);
            }
        }
    }

    /**
     * Synchronized on this, the lock deliverBitmap uses for generation. It aborts the pending
     * fetch, bumps generation so queued applies discard their bitmaps, clears the view, recycles
     * the bitmap, and notifies the listener only if one was shown.
     */
    public synchronized void reset() {
        dispatchPending();
        generation++;
        transitionState.releaseImage();
        imageView.setImageDrawable(null);
        boolean hadBitmap = currentBitmap != null && !currentBitmap.isRecycled();
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        currentBitmap = null;
        currentMatrix = null;
        if (hadBitmap && recycleListener != null) {
            recycleListener.recoverPresentation();
        }
    }

    /**
     * Frees memory before a decode by swapping the shown bitmap for a small RGB_565 copy of the
     * on-screen content, scaled up again through the image matrix. The scale never enlarges: a
     * 1920x1080 view with a 640x360 target gives scale 1/3, a 640x360 bridge and a matrix scale of
     * 3. An unmeasured view draws the bitmap itself at bitmap size.
     */
    public boolean createBridge(int targetWidth, int targetHeight, long startNs, String traceId) {
        final Bitmap current = currentBitmap;
        if (current == null || current.isRecycled()) {
            return false;
        }
        ImageView view = imageView;
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int sourceWidth = viewWidth > 0 ? viewWidth : current.getWidth();
        int sourceHeight = viewHeight > 0 ? viewHeight : current.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return false;
        }
        float scale = Math.min(1f, Math.min(
              targetWidth / (float) sourceWidth,
              targetHeight / (float) sourceHeight));
        int bridgeWidth = Math.max(1, Math.round(sourceWidth * scale));
        int bridgeHeight = Math.max(1, Math.round(sourceHeight * scale));
        Bitmap bridge = null;
        try {
            bridge = Bitmap.createBitmap(bridgeWidth, bridgeHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bridge);
            if (viewWidth > 0 && viewHeight > 0) {
                canvas.scale(bridgeWidth / (float) viewWidth, bridgeHeight / (float) viewHeight);
                view.draw(canvas);
            } else {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                canvas.drawBitmap(current, null, new Rect(0, 0, bridgeWidth, bridgeHeight), paint);
            }
            // The matrix in effect before the bridge is saved into currentMatrix so applyBitmap
            // restores it for the next image.
            Matrix previousMatrix = new Matrix(view.getImageMatrix());
            transitionState.releaseImage();
            currentBitmap = bridge;
            currentMatrix = previousMatrix;
            view.clearAnimation();
            view.setAlpha(1f);
            view.setImageBitmap(bridge);
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(sourceWidth / (float) bridgeWidth, sourceHeight / (float) bridgeHeight);
            view.setImageMatrix(scaleMatrix);
            if (!current.isRecycled()) {
                current.recycle();
            }
            StringBuilder event = new StringBuilder();
            event.append("max=").append(targetWidth).append('x').append(targetHeight);
            event.append(" bitmap=").append(bridgeWidth).append('x').append(bridgeHeight);
            event.append(" bytes=").append(bridge.getByteCount());
            logTiming(startNs, traceId, "bridge-created", event.toString());
            return true;
        } catch (RuntimeException | OutOfMemoryError error) {
            if (bridge != null && bridge != currentBitmap && !bridge.isRecycled()) {
                bridge.recycle();
            }
            logError("bridge-failed", "max=" + targetWidth + 'x' + targetHeight
                  + " error=" + error.getClass().getSimpleName(), error);
            return false;
        }
    }

}
