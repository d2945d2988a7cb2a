package app.cast.dispatch;

/**
 * One load of a track's data channel: the channel it opened, the SSRC of the media the sender
 * streams on it (the source that RTCP feedback names; -1 until the first packet tells it) and
 * whether a seek cancelled it. cancelled is read and written under lock.
 */
public final class Attempt {
    public final Object lock = new Object();
    public boolean cancelled;
    public volatile int channel = -1;
    public final RtspSessionInfo dataChannel;

    public Attempt(RtspSessionInfo dataChannel) {
        this.dataChannel = dataChannel;
    }
}
