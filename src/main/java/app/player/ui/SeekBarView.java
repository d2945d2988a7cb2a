/*
 * Custom-drawn seek bar whose progress runs 0..1000 across the view width, less 16 dp insets.
 * Touch down takes touch handling from the parent, marks the host PlayerView as seeking and
 * cancels its auto-hide. Moves update the progress and the host's time label. Up commits a seek
 * through the host's player when prefetch is allowed, while cancel restores the host's real
 * position. The host is reached through listener.payload cast to PlayerControlBridge.
 */
package app.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.capability.SeekSource;
import app.capability.PlaybackSession;
import app.task.OverlayMessage;
import app.task.RuntimeStateHolder;
import receiver.support.ReceiverSupport;

public final class SeekBarView extends View {
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint paint = new Paint(1);
    public final RectF trackRect = new RectF();

    public RuntimeStateHolder listener;
    public boolean enabled;
    public boolean dragging;
    public boolean focused;
    // Progress in the range 0..1000.
    public int progress;

    public SeekBarView(Context context) {
        super(context);
        setContentDescription("播放进度");
    }

    public final int dpToPx(int dp) {
        // Rounds half up; e.g. 16 dp at density 1.5 gives 24 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void updateProgress(float positionX, boolean notifyListener) {
        float left = dpToPx(16);
        float right = Math.max(left, getWidth() - dpToPx(16));
        // Maps x linearly between the insets and clamps it; e.g. width 432 px at density 1 gives
        // left 16 and right 416, so x 216 gives 500. A width too small for the insets gives 0.
        int nextProgress = left >= right ? 0 : Math.max(0, Math.min(1000, Math.round((positionX - left) * 1000.0f / (right - left))));
        // Redraws only when the value changes, but the listener is still notified.
        if (progress != nextProgress) {
            progress = nextProgress;
            invalidate();
        }
        if (!notifyListener) {
            return;
        }
        RuntimeStateHolder l = listener;
        if (l != null) {
            int current = progress;
            PlayerView host = ((PlayerControlBridge) l.payload).host;
            // Only the time label follows the drag; no seek is issued here.
            host.currentTimeView.setText(ReceiverSupport.formatDuration(PlayerView.progressToPosition(host, current)));
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = dpToPx(16);
        float right = Math.max(left, getWidth() - dpToPx(16));
        float centerY = getHeight() * 0.5f;
        boolean active = dragging || focused;
        // Track thickness is 4 dp, or 5 dp while dragging or focused, halved into a corner radius.
        float radius = dpToPx(active ? 5 : 4) * 0.5f;
        float thumbX = (right - left) * progress / 1000.0f + left;
        Paint p = paint;

        p.setStyle(Paint.Style.FILL);
        p.setColor(0x4DFFFFFF);
        trackRect.set(left, centerY - radius, right, centerY + radius);
        canvas.drawRoundRect(trackRect, radius, radius, p);

        // The filled part runs from the left inset to the thumb.
        p.setColor(0xFF3B82F6);
        trackRect.set(left, centerY - radius, thumbX, centerY + radius);
        canvas.drawRoundRect(trackRect, radius, radius, p);

        if (active) {
            p.setColor(0x3360A5FA);
            canvas.drawCircle(thumbX, centerY, dpToPx(16), p);
        }
        p.setColor(0xCC93C5FD);
        canvas.drawCircle(thumbX, centerY, dpToPx(active ? 12 : 10), p);
        p.setColor(0xFF1D4ED8);
        canvas.drawCircle(thumbX, centerY, dpToPx(active ? 7 : 6), p);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Taller when enabled; the preferred width of 120 dp is subject to the measure spec.
        int height = enabled ? dpToPx(44) : dpToPx(34);
        setMeasuredDimension(resolveSize(dpToPx(120), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both the enabled field and View.isEnabled must be true; otherwise the event is not
        // consumed.
        if (!enabled || !isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) {
                // Keeps the parent from intercepting the rest of the gesture while dragging.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            dragging = true;
            RuntimeStateHolder l = listener;
            if (l != null) {
                PlayerView host = ((PlayerControlBridge) l.payload).host;
                host.setControlMode(2);
                host.seekInProgress = true;
                // Cancels the pending hide so the controls stay up during the drag.
                host.mainHandler.removeCallbacks(host.hideControlsTask);
            }
            updateProgress(event.getX(), true);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            updateProgress(event.getX(), true);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only UP commits and updates the time label; CANCEL moves the thumb without
            // notifying.
            boolean commit = action == MotionEvent.ACTION_UP;
            updateProgress(event.getX(), commit);
            dragging = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            if (commit) {
                RuntimeStateHolder l = listener;
                if (l != null) {
                    int current = progress;
                    PlayerView host = ((PlayerControlBridge) l.payload).host;
                    long position = PlayerView.progressToPosition(host, current);
                    host.seekInProgress = false;
                    // With prefetch not allowed, no seek happens; a remote source also shows the
                    // unsupported-seek message.
                    if (!host.playbackDecision().allowsPrefetch) {
                        if (host.playbackDecision().useRemoteSource) {
                            host.handlePlaybackEvent(OverlayMessage.localized("live_seek_unsupported",
                                    "直播流不支持快进/快退"), true);
                        }
                        host.scheduleAutoHide();
                    } else {
                        PlaybackSession player = host.player;
                        if (player != null) {
                            SeekSource source = SeekSource.TOUCH_UI;
                            player.seek(position, source);
                        }
                        // Updates the host's display to the committed position.
                        host.updateProgress(position, host.getDuration());
                        host.scheduleAutoHide();
                    }
                }
                // Calls View.performClick, which fires click listeners and the accessibility click
                // event after a commit.
                super.performClick();
            } else {
                RuntimeStateHolder l = listener;
                if (l != null) {
                    PlayerView host = ((PlayerControlBridge) l.payload).host;
                    host.seekInProgress = false;
                    // On cancel, the display goes back to the player's current position.
                    host.updateProgress(host.getCurrentPosition(), host.getDuration());
                    host.scheduleAutoHide();
                }
            }
            invalidate();
            return true;
        }
        // Other actions are consumed so the gesture stays with this view.
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
