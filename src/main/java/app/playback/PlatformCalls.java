package app.playback;

import android.hardware.usb.UsbConfiguration;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import app.system.ScrollAwareWebView;

/**
 * Platform API calls kept in one place.
 */
public abstract class PlatformCalls {
    /** Reads the configuration id; the value is not used. */
    public static void readConfigurationId(UsbConfiguration value) {
        value.getId();
    }

    /** Sets the track volume. */
    public static void setTrackVolume(AudioTrack track, float volume) {
        // The platform clamps the volume to its valid range.
        track.setVolume(volume);
    }

    /** Enables tunneled playback on the format. */
    public static void enableTunneling(MediaFormat format) {
        // Requests tunneled playback, so only codecs with that feature match the format.
        format.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback, true);
    }

    /** Blocks third-party cookies for the given web view. */
    public static void disableThirdPartyCookies(CookieManager cookies, ScrollAwareWebView webView) {
        // Applies to this web view only, not to all of them.
        cookies.setAcceptThirdPartyCookies(webView, false);
    }

    /** Never allows mixed content. */
    public static void blockMixedContent(WebSettings settings) {
        // Pages loaded over HTTPS cannot load HTTP subresources.
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /** Lets a secure page load insecure content the way a browser does (compatibility mode). */
    public static void setMixedContentCompatible(WebSettings settings) {
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
}
