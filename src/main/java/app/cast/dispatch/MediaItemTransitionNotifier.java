/*
 * Replays one media item transition to listeners: each accept casts its argument to a
 * Player.Listener and calls onMediaItemTransition with the stored item and reason.
 */
package app.cast.dispatch;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import app.castplayer.ItemConsumer;

public final class MediaItemTransitionNotifier implements ItemConsumer {
    public final Object mediaItem;
    public final int reason;

    public MediaItemTransitionNotifier(int reason, Object mediaItem) {
        this.mediaItem = mediaItem;
        this.reason = reason;
    }

    @Override
    public void accept(Object obj) {
        ((Player.Listener) obj).onMediaItemTransition((MediaItem) this.mediaItem, this.reason);
    }
}
