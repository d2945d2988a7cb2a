/*
 * Keeps the active page-data group, the frame source built from it, live-mode state, a staged
 * invite token and media end actions behind one monitor, so a group and its frame source change
 * together. Group updates either rebuild the current frame source in place when the window count
 * is unchanged, or replace it with one built from the new group. Frame-source readers only get a
 * value while the group's sender handle reports ready.
 */
package cast.extension;

import app.cast.SenderHandle;
import app.capability.ZoomState;

/** Coordinates frame transitions and lifecycle policy with one monitor. */
final class PlaybackEndPolicy {
    private volatile ImageGroup frameSource;
    private com.pelvilia.receiver.airplay.ImageGroup imageGroup;
    long lastEpoch;
    /**
     * Both states start at 1 and reset returns them to 1; isActive treats a primary state other
     * than 1 as active.
     */
    int primaryState = 1;
    int secondaryState = 1;
    private String currentMediaEndAction;
    private String nextMediaEndAction;
    private String currentSessionEndAction;

    synchronized void reset() { primaryState = secondaryState = 1; }
    /** Token of the invite whose live mode is staged here while no session exists; 0 when none. */
    long pendingHostToken;

    synchronized long pendingToken() { return pendingHostToken; }

    synchronized void offer(long token) { pendingHostToken = token; }

    /** Drops the live mode staged by the invite of this token. */
    synchronized void release(long token) {
        // A release for an older or zero token leaves a newer staged invite untouched.
        if (token > 0L && token == pendingHostToken) {
            pendingHostToken = 0L;
            reset();
        }
    }
    /**
     * Resets only for the positive epoch recorded in lastEpoch and only while active, so a stale
     * epoch cannot clear a newer session.
     */
    synchronized void resetIfCurrent(long epoch) { if (epoch > 0 && epoch == lastEpoch && isActive()) reset(); }

    synchronized boolean isActive() {
        return CastHelpers.isModeEnabled(secondaryState) || primaryState != 1;
    }

    synchronized ImageGroup activeFrameSource() {
        // With no group set, the frame source is returned as is; with a group, only while its
        // options handle is ready.
        return imageGroup == null || ((SenderHandle) imageGroup.options).isReady() ? frameSource : null;
    }

    synchronized com.pelvilia.receiver.airplay.ImageGroup activeImageGroup() {
        return imageGroup != null && ((SenderHandle) imageGroup.options).isReady() ? imageGroup : null;
    }

    synchronized long activeEpoch() { return isActive() ? lastEpoch : 0L; }

    synchronized boolean swapFrameSource(ImageGroup expected, ImageGroup replacement) {
        // Compare-and-set on identity: fails if another update already replaced the expected
        // source, and a null replacement is never installed.
        if (frameSource != expected || replacement == null) return false;
        frameSource = replacement;
        return true;
    }

    synchronized void selectImageGroup(com.pelvilia.receiver.airplay.ImageGroup group, int imageIndex,
                                                boolean dual, int splitPolicy) {
        // Throws when no group is active or the group id differs, so selection cannot switch to
        // another group.
        if (imageGroup == null || !((String) imageGroup.groupId).equals((String) group.groupId)) {
            throw new IllegalArgumentException("image group selection does not match the active group.");
        }
        imageGroup = group;
        // With an unchanged window count the same ImageGroup instance is rebuilt in place;
        // otherwise a new instance takes over.
        if (frameSource != null && frameSource.toSnapshot().windowCount == group.windowCount) {
            frameSource.rebuildSlots(group, frameSource.buildLayout(imageIndex, splitPolicy, dual),
                    dual, splitPolicy);
        } else {
            frameSource = ImageGroup.fromPageData(group);
            frameSource.applyLayout(imageIndex, splitPolicy, dual);
        }
    }

    synchronized void setImageGroup(com.pelvilia.receiver.airplay.ImageGroup group) {
        imageGroup = group;
        frameSource = group == null ? null : ImageGroup.fromPageData(group);
    }

    synchronized void setEndPolicy(String action, String scope) {
        // Unknown actions become auto and unknown scopes become currentMedia; for example
        // ('exitOnEnd', 'bogus') stores exitOnEnd as the current-media action.
        String value = "stayOnLastFrame".equals(action) ? "stayOnLastFrame"
                : "exitOnEnd".equals(action) ? "exitOnEnd"
                        : "auto";
        String normalizedScope = "nextMedia".equals(scope) ? "nextMedia"
                : "currentSession".equals(scope) ? "currentSession"
                        : "currentMedia";
        if ("currentMedia".equals(normalizedScope)) currentMediaEndAction = value;
        else if ("nextMedia".equals(normalizedScope)) nextMediaEndAction = value;
        else currentSessionEndAction = value;
    }

    synchronized void replaceImageGroup(com.pelvilia.receiver.airplay.ImageGroup group) {
        updateImageGroup(group, null, true);
    }

    synchronized void updateImageGroup(com.pelvilia.receiver.airplay.ImageGroup group,
                                              ZoomState expectedTransform, boolean forceApply) {
        if (imageGroup == null || !((String) imageGroup.groupId).equals((String) group.groupId)) {
            throw new IllegalArgumentException("image group update does not match the active group.");
        }
        if (frameSource != null && frameSource.toSnapshot().windowCount == group.windowCount) {
            frameSource.refresh(group, expectedTransform, forceApply);
            imageGroup = group;
        } else {
            // Example: a previous revision of 7 and a replacement built with 3 gives 8, while a
            // replacement already at 10 keeps 10. Without a previous frame source, previous is -1
            // and the replacement keeps its own revision.
            long previous = frameSource == null ? -1L : frameSource.toSnapshot().revision;
            ImageGroup replacement = ImageGroup.fromPageData(group);
            // Keep the revision increasing when the frame source is replaced.
            if (previous >= 0L) {
                if (previous == Long.MAX_VALUE) {
                    // Throws before any field changes, so group and frame source stay as they
                    // were.
                    throw new RevisionExhaustedException();
                }
                replacement.revision = Math.max(replacement.revision, previous + 1L);
            }
            imageGroup = group;
            frameSource = replacement;
        }
    }

    synchronized String effectiveMode() {
        // Precedence is current media, then next media, then current session; with none set the
        // mode is auto.
        if (currentMediaEndAction != null) return currentMediaEndAction;
        if (nextMediaEndAction != null) return nextMediaEndAction;
        if (currentSessionEndAction != null) return currentSessionEndAction;
        return "auto";
    }
}
