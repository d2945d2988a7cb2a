/*
 * Decides whether quality enhancement applies to a media item. It returns DISABLED when switched
 * off, the reason of the first failing check as an ineligible state, or an eligible state. The
 * checks run in order: route, media type, live, preload, URI host and video size. An item failing
 * several checks reports only the earliest.
 */
package app.capability;

import receiver.support.ReceiverSupport;

public abstract class EligibilityChecker {
    public static QualityEnhancementState evaluateEligibility(boolean enabled, MediaSource2 mediaSource2, VideoFormat videoFormat, PlaybackDecision playbackDecision, int castDeviceType) {
        if (!enabled) {
            return QualityEnhancementState.DISABLED;
        }
        if (mediaSource2 == null) {
            return ineligible("no-media");
        }
        // Only device types 3 and 4 pass.
        if (!(castDeviceType == 3 || castDeviceType == 4)) {
            return ineligible("unsupported-route");
        }
        // UNKNOWN media passes only when a non-null decision uses the cache without direct play.
        if (!(mediaSource2.type == MediaType.VIDEO || mediaSource2.type == MediaType.HLS || (mediaSource2.type == MediaType.UNKNOWN && playbackDecision != null && playbackDecision.usesCache && !playbackDecision.useDirectPlay))) {
            return ineligible("not-video");
        }
        if (playbackDecision == null || playbackDecision.useRemoteSource) {
            return ineligible("live");
        }
        if (!playbackDecision.canPreload || !playbackDecision.allowsPrefetch) {
            return ineligible("not-vod");
        }
        int hostType = ReceiverSupport.classifyUrlHost(mediaSource2.uri);
        // A result of 2 is reported separately from every other non-1 result.
        if (hostType != 1) {
            return ineligible(hostType == 2 ? "local-network-uri" : "unsupported-uri");
        }
        if (videoFormat == null || !videoFormat.hasVideoSize()) {
            return ineligible("video-size-unknown");
        }
        int width = videoFormat.width;
        int height = videoFormat.height;
        int rotation = videoFormat.rotationDegrees;
        // A quarter-turned video is measured with its sides swapped: 1440x1080 at 90 degrees is
        // checked as 1080 wide and 1440 high, and fails on height.
        if (rotation == 90 || rotation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        // Width is scaled by the pixel aspect ratio. 1280x720 with ratio 1.5 gives 1920 and is
        // rejected; with ratio 1.0 it passes.
        if (Math.round(((float) width) * videoFormat.pixelWidthHeightRatio) >= 1920 || height >= 1080) {
            return ineligible("video-size-1080p-or-higher");
        }
        return new QualityEnhancementState("eligible-online-vod-below-1080p", true, true);
    }

    public static void requireAdapter(PlayerAdapter playerAdapter) {
        if (playerAdapter == null) {
            throw new IllegalStateException("PlayerAdapter is not set.");
        }
    }

    /**
     * Differs from the eligible result only in its third argument, false.
     */
    public static QualityEnhancementState ineligible(String str) {
        return new QualityEnhancementState(str, true, false);
    }
}
