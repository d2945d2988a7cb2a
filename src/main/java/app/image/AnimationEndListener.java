/*
 * Asks a playback adapter to release its image when an animation ends; the start and repeat
 * callbacks do nothing.
 */
package app.image;

import android.view.animation.Animation;
import android.widget.ImageView;

import app.playback.PlaybackAdapter;

public final class AnimationEndListener implements Animation.AnimationListener {
    public final PlaybackAdapter target;
    public final ImageView imageView;

    public AnimationEndListener(PlaybackAdapter target, ImageView imageView) {
        this.target = target;
        this.imageView = imageView;
    }

    public final void onAnimationEnd(Animation animation) {
        // The release is skipped when the adapter's secondary view is no longer the image view
        // this listener was built with, so an animation that ends after that view was replaced
        // does not trigger a release.
        if(this.target.secondary == this.imageView) {
            this.target.releaseImage();
        }

    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
