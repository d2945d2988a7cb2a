/*
 * Reads datagrams from the session source in a loop and hands every non-empty read to the feedback
 * controller, tagged with 1. cancelLoad sets the flag that ends the loop and closes the source.
 */
package app.cast.dispatch;

import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.UdpDataSource.UdpDataSourceException;

import loader.Loadable;
import receiver.support.ReceiverSupport;

public final class UdpReadLoop implements Loadable {
    public final RtcpFeedbackController adapter;
    public final byte[] buffer;
    // Set once the load is canceled; stops the read loop
    public volatile boolean running;
    public final RtspSessionInfo source;

    public UdpReadLoop(RtcpFeedbackController adapter, RtspSessionInfo source) {
        this.adapter = adapter;
        this.source = source;
        // One 2000-byte buffer is reused for every read, so a receiver that keeps packet bytes
        // past onPacketReceived must copy them before the next read overwrites them.
        this.buffer = new byte[2000];
    }

    @Override // loader.Loadable
    public final void cancelLoad() {
        this.running = true;
        ReceiverSupport.closeQuietly(this.source);
    }

    @Override // loader.Loadable
    public final void load() throws UdpDataSourceException {
        while (!this.running) {
            RtspSessionInfo source = this.source;
            byte[] data = this.buffer;
            int bytesRead = source.read(data.length, data);
            // Reads returning -1 or 0 bytes are skipped, and the loop reads again until canceled.
            if (bytesRead != -1 && bytesRead > 0) {
                this.adapter.onPacketReceived(this.buffer, bytesRead, 1, SystemClock.elapsedRealtime());
            }
        }
    }
}
