/*
 * Tracks buffering and first-frame info events from the current MediaPlayer, moving its
 * SystemPlayer between playing and buffering states and reporting each change.
 */
package app.task2;

import android.media.MediaPlayer;

public final class MediaInfoListener implements MediaPlayer.OnInfoListener {

    public final PrepareTask owner;

    public MediaInfoListener(PrepareTask outer) {
        this.owner = outer;
    }

    @Override
    public final boolean onInfo(MediaPlayer player, int extra, int startup) {
        PrepareTask site = owner;
        if (!site.controller.isGateOpen() || player != site.controller.mediaPlayer || site.controller.playbackState == 10) {
            return true;
        }
        // Buffering start only changes state 5: sourceType records 5 and the state becomes 4.
        if (extra == 701) {
            // Buffering started: remember the state to return to once it ends.
            if (site.controller.playbackState == 5) {
                site.controller.sourceType = 5;
                site.controller.playbackState = 4;
                site.controller.reportState(4);
            }
            site.controller.reportInfo("system buffering start extra=" + startup);
            return true;
        }
        if (extra == 3) {
            site.controller.reportFirstFrame("system-media-info-rendering-start");
            return true;
        }
        // Buffering end returns to 6 if sourceType is 6, else 5; e.g. 5 goes to 4 and back to 5.
        // Codes other than 701, 3 and 702 return false.
        if (extra == 702) {
            if (site.controller.playbackState == 4) {
                site.controller.playbackState =
                        site.controller.sourceType == 6 ? 6 : 5;
                site.controller.reportState(
                        site.controller.playbackState == 6 ? 6 : 5);
            }
            site.controller.reportInfo("system buffering end extra=" + startup);
            return true;
        }
        return false;
    }
}
