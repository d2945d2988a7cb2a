/*
 * Turns pending spool events into one encrypted batch and hands it to the configured uploader.
 * Draining and encryption happen under owner.lock, and the result is kept in owner.cached. Later
 * calls reuse that cached batch instead of draining again, until an upload returns without
 * throwing. If building or encrypting fails, the drained events go back to spool.checkQueue. Every
 * path returns new InetRange(21).
 */
package pritetia.upload;

import model.EventBatch;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import common.InetRange;

import dev.pritetia.EncryptedEventBatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Builds and encrypts the pending event batch (or reuses the cached one)
 * and hands it to the configured uploader.
 */
public final class BatchUploadTask implements Callable<Object> {
  public final GeometryInfo owner;

  public BatchUploadTask(GeometryInfo owner) {
    this.owner = owner;
  }

  @Override
  public Object call() {
    CastReceiverSupport retainedBatch;
    // Holding the lock means two concurrent calls cannot both drain the spool into separate
    // batches.
    synchronized (owner.lock) {
      retainedBatch = owner.cached;
      if (retainedBatch == null) {
        CastReceiverSupport spool = owner.spool;
        // Throws NullPointerException here, before any draining, if the owner has no spool.
        spool.getClass();
        ArrayList events = spool.drainBatch();
        if (events.isEmpty()) {
          retainedBatch = null;
        } else {
          try {
            String batchId = UUID.randomUUID().toString();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String sentAt = format.format(new Date());
            EventBatch batch = new EventBatch(batchId, sentAt, owner.config.source, events);
            EncryptedEventBatch encryptedBatch =
                owner.encryptor.encrypt(batch, owner.config.encryptionKey);
            // Caching before the upload means a failed or skipped upload is retried later with the
            // same batch id and ciphertext.
            retainedBatch = owner.cached = new CastReceiverSupport(encryptedBatch.batchId, encryptedBatch);
          } catch (Throwable throwable) {
            // Any failure while building or encrypting returns the drained events to the spool and
            // produces no batch.
            spool.checkQueue(events);
            retainedBatch = null;
          }
        }
      }
    }
    if (retainedBatch == null) {
      return new InetRange(21);
    }
    BatchUploader uploader = owner.config.uploader;
    // With no uploader, the batch stays cached for a later call.
    if (uploader == null) {
      return new InetRange(21);
    }
    try {
      uploader.upload((EncryptedEventBatch) retainedBatch.delegate);
      // A sent batch leaves the cache, so the next call takes new events.
      synchronized (owner.lock) {
        // The identity check clears the cache only if it still holds this exact batch.
        if (owner.cached == retainedBatch) owner.cached = null;
      }
    } catch (Throwable throwable) {
      // An upload failure leaves the batch cached, so the next call retries it.
      String message = throwable.getMessage();
    }
    return new InetRange(21);
  }
}
