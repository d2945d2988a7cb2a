package app.cast.dispatch;

/**
 * One load of a track's data channel: the channel it opened and whether a seek cancelled it.
 * cancelled is read and written under lock.
 */
public final class Attempt {
    public final Object lock = new Object();
    public boolean cancelled;
    /** The channel's local port or interleaved channel number; -1 while none is open. */
    public final int channel;
    public final RtspSessionInfo dataChannel;

    public Attempt(RtspSessionInfo dataChannel) {
        this.dataChannel = dataChannel;
        this.channel = dataChannel == null ? -1 : dataChannel.channelNumber();
    }
}
