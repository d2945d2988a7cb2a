/*
 * Runs RtspMediaPeriod's static r method on the stored period. Both kind branches make the
 * identical call, so kind does not change what run does.
 */
package app.cast.dispatch;

public final class RtspRetryTask implements Runnable {
    public final int kind;
    public final com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod rtsp;

    public RtspRetryTask(com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod rtsp, int kind) {
        this.kind = kind;
        this.rtsp = rtsp;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod.r(this.rtsp);
                return;
            default:
                com.google.android.exoplayer2.source.rtsp.RtspMediaPeriod.r(this.rtsp);
                return;
        }
    }
}
