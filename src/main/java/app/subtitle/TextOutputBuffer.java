package app.subtitle;

import app.cache.net.ReceiverQueue;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

/**
 * One decoded output of a TextDecoder: subtitles shifted by a subsample offset. release() clears
 * it and gives it back to the owner's pool of free outputs.
 */
public final class TextOutputBuffer implements ReceiverSurface {
    public final ReceiverQueue owner;
    public final int kind;
    public long timeUs;
    public int flags;
    public long subsampleOffsetUs;
    public ReceiverSurface content;

    public TextOutputBuffer(ReceiverQueue owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setContent(long timeUs, ReceiverSurface content, long subsampleOffsetUs) {
        this.timeUs = timeUs;
        this.content = content;
        this.subsampleOffsetUs = subsampleOffsetUs == Long.MAX_VALUE ? timeUs : subsampleOffsetUs;
    }

    public void release() {
        flags = 0;
        timeUs = 0L;
        content = null;
        subsampleOffsetUs = 0L;
        ((ArrayDeque) owner.queue).addFirst(this);
    }

    @Override
    public int indexOfTime(long time) {
        return content == null ? -1 : content.indexOfTime(time - subsampleOffsetUs);
    }

    @Override
    public int countEntries() {
        return content == null ? 0 : content.countEntries();
    }

    @Override
    public long getValueAt(int index) {
        return content.getValueAt(index) + subsampleOffsetUs;
    }

    @Override
    public List getCuesAt(long time) {
        return content == null ? Collections.emptyList() : content.getCuesAt(time - subsampleOffsetUs);
    }
}
