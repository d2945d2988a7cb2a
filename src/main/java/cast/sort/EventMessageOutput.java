/*
 * Receives the samples of an event-message track and buffers them in an AudioSyncController. Each
 * time a sample's metadata is committed, it drains every readable sample and decodes it with the
 * parent's decoder. Only events with scheme urn:mpeg:dash:event:2012 and value "1", "2" or "3" are
 * forwarded. Each goes to the parent's handler as an EventTime that pairs the sample time with the
 * time parsed from the message body. Samples already read are then discarded, so the queue keeps
 * only unread data.
 */
package cast.sort;

import app.castplayer.ByteHolder;
import app.castplayer.Util;
import app.task.AudioSyncController;
import app.task.SampleDataQueue;
import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;
import com.pelvilia.receiver.player.iosusb.EncryptedPayload;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.upstream.Allocator;
import extractor.ConnectionTarget;
import app.output.PacketSink;
import loader.DataReader;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import event.EventMessage;

import android.os.Handler;

import java.io.IOException;

public final class EventMessageOutput implements PacketSink {

    public final AudioSyncController sampleQueue;

    public final EventMessageHandler parent;

    public final EncryptedPayload eventBuffer;
    public final MetadataInputBuffer metadataBuffer;

    public long lastEventTimeUs;

    public EventMessageOutput(EventMessageHandler parent, Allocator allocator) {
        this.parent = parent;
        this.sampleQueue = new AudioSyncController(allocator, null, null);
        this.eventBuffer = new EncryptedPayload(18);
        this.metadataBuffer = new MetadataInputBuffer();
        this.lastEventTimeUs = C.TIME_UNSET;
    }

    @Override
    public final int readSampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return sampleQueue.appendFrom(input, length, allowEndOfInput);
    }

    @Override
    public final void emitEvents(long sampleTimeUs, int flags, int size, int offset, ConnectionTarget cryptoTarget) {
        sampleQueue.appendMetadata(sampleTimeUs, flags, size, offset, cryptoTarget);
        while (sampleQueue.hasNext(false)) {
            MetadataInputBuffer decEvent = metadataBuffer;
            // One buffer is reused for every sample, so its earlier contents are cleared before
            // each read.
            decEvent.clear();

            // Any result other than -4 skips decoding for this pass.
            if (sampleQueue.read(eventBuffer, decEvent, 0, false) != -4) {
                decEvent = null;
            } else {
                decEvent.flip();
            }
            if (decEvent == null) {
                continue;
            }
            // The sample time is captured before decoding and becomes the EventTime's first field.
            long timeUs = decEvent.timeUs;
            Metadata meta = parent.dispatchBuffer.decode(decEvent);
            // A sample the decoder cannot turn into metadata is dropped.
            if (meta == null) {
                continue;
            }
            // Only the first metadata entry is examined, and it is cast to EventMessage.
            EventMessage sample = (EventMessage) meta.get(0);
            String schemeIdUri = sample.schemeIdUri;
            String value = sample.value;
            if ("urn:mpeg:dash:event:2012".equals(schemeIdUri)
                    && ("1".equals(value) || "2".equals(value) || "3".equals(value))) {
                long time = C.TIME_UNSET;
                try {
                    // The body is read as UTF-8 and parsed as an xs:dateTime. A ParserException
                    // leaves TIME_UNSET, so the event is skipped.
                    time = Util.parseXsDateTime(Util.fromUtf8Bytes(sample.messageData));
                } catch (ParserException ignored) {
                }
                if (time == C.TIME_UNSET) {
                    continue;
                }
                EventTime localEvent = new EventTime(timeUs, time);
                Handler handler = parent.handler;
                // Posting moves the event to the handler, where handleMessage merges it into
                // eventTimes.
                handler.sendMessage(handler.obtainMessage(1, localEvent));
            }
        }
        AudioSyncController queue = sampleQueue;
        SampleDataQueue dataQueue = queue.sampleDataQueue;
        // Drop the samples that have already been read; -1 when nothing was read.
        long offsetToDiscard;
        // The read position is read and the samples discarded under the queue's lock, so the
        // returned offset matches exactly the samples removed.
        synchronized (queue) {
            int readPosition = queue.readPosition;
            if (readPosition == 0) {
                offsetToDiscard = -1L;
            } else {
                offsetToDiscard = queue.discardSamples(readPosition);
            }
        }
        dataQueue.discardTo(offsetToDiscard);
    }

    @Override
    public final void appendSampleData(int length, ByteHolder data) {
        sampleQueue.appendBytes(length, data);
    }

    @Override
    public final void format(Format format) {
        sampleQueue.setFormat(format);
    }

    @Override
    public final void appendSampleDataWithCrypto(int length, ByteHolder data) {
        ReceiverConstants.putToSink(this, data, length);
    }
}
