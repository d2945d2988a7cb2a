/*
 * Records, for each event time, the earliest presentation time reported with it.
 * EventMessageOutput posts what=1 messages carrying an EventTime to this object's handler, and
 * handleMessage stores them in eventTimes. Once shutdown is set, every message is consumed with no
 * effect.
 */
package cast.sort;

import app.castplayer.Util;
import com.google.android.exoplayer2.upstream.Allocator;
import dash.Manifest;
import decoding.MetadataDecoder;

import android.os.Handler;
import android.os.Message;

import java.util.TreeMap;

public final class EventMessageHandler implements Handler.Callback {
    public final NotifyRunnable listener;
    public final Allocator allocator;
    /**
     * Keyed by event time in ascending order, with the smallest presentation time seen for each
     * key as the value.
     */
    public final TreeMap eventTimes;

    public Manifest manifest;
    public final Handler handler;
    /**
     * EventMessageOutput decodes its event samples through this decoder.
     */
    public final MetadataDecoder dispatchBuffer;

    public boolean released;
    public boolean pendingRelease;
    public boolean shutdown;

    public EventMessageHandler(Manifest manifest, NotifyRunnable listener, Allocator allocator) {
        this.manifest = manifest;
        this.listener = listener;
        this.allocator = allocator;
        this.eventTimes = new TreeMap();
        Handler handler = Util.createHandler(this);
        this.handler = handler;
        this.dispatchBuffer = new MetadataDecoder(1);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (shutdown) {
            return true;
        }
        // Returning false lets the Handler run its own handleMessage for other message types.
        if (msg.what != 1) {
            return false;
        }
        EventTime localEvent = (EventTime) msg.obj;
        long first = localEvent.presentationTimeUs;
        long second = localEvent.eventTimeUs;
        Long found = (Long) eventTimes.get(second);
        // Example: (5000, 200) stores 5000→200; a later (5000, 150) replaces it, while (5000, 300)
        // is ignored.
        if (found == null) {
            eventTimes.put(second, first);
        } else if (found.longValue() > first) {
            eventTimes.put(second, first);
        }
        return true;
    }

}
