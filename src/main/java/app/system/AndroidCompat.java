/*
 * Static one-line wrappers around platform calls: the low-latency AudioTrack mode, abandoning an
 * audio focus request, registering the two receiver types as exported or not exported, and
 * starting a foreground service.
 */
package app.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.cache.net.MultiEventReceiver;
import com.pelvilia.receiver.player.iosusb.UsbAttachReceiver;
import com.jalrobex.labi.cast.receiver.MainActivity;

/** Static wrappers around platform calls. */
public abstract class AndroidCompat {

    /**
     * The same builder is returned, so the caller can keep chaining setters after asking for the
     * low-latency audio path.
     */
    public static AudioTrack.Builder applyPerformanceMode(AudioTrack.Builder builder) {
        return builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    /**
     * With RECEIVER_NOT_EXPORTED, broadcasts sent by other apps do not reach the receiver, but the
     * app's own broadcasts and system broadcasts still do.
     */
    public static void registerPrivateReceiver(Context context, MultiEventReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * With RECEIVER_EXPORTED, broadcasts from other apps reach the receiver too.
     */
    public static void registerPublicReceiver(Context context, MultiEventReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Uses the same pair of flags as the methods above, for the USB attach receiver type.
     */
    public static void registerPrivateUsbReceiver(Context context, UsbAttachReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerPublicUsbReceiver(Context context, UsbAttachReceiver receiver,
            IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Gives the same call as the Context overload below, taking the activity type directly.
     */
    public static void startForegroundService(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

}
