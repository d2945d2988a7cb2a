/*
 * Passes each received byte array, at its full length, to the feedback controller as a packet
 * tagged with the constant 2 and the current elapsed-realtime clock.
 */
package app.cast.dispatch;

import android.os.SystemClock;

public final class UdpDatagramReceiver implements RtspMediaTrack {
    public final RtcpFeedbackController adapter;

    public UdpDatagramReceiver(RtcpFeedbackController adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onDataReceived(byte[] data) {
        RtcpFeedbackController adapter = this.adapter;
        adapter.onPacketReceived(data, data.length, 2, SystemClock.elapsedRealtime());
    }
}
