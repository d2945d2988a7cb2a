package com.pelvilia.receiver.player.rtspnative;

/**
 * Observer of a native RTSP player: status lines and playback state codes. DEFAULT ignores
 * everything. Calls arrive on the event-loop or lifecycle thread, not the main thread.
 */
public class PlaybackListener {
    public static final PlaybackListener DEFAULT = new PlaybackListener();

    public void onStatus(long sessionId, String detail) {
    }

    public void onStateChanged(long sessionId, int state) {
    }
}
