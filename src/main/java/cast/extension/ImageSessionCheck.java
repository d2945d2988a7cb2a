/*
 * Answers whether an image frame load may still proceed by comparing values captured when the
 * check is built against the owning service's live state. The frame source's stamp is read once in
 * the constructor, so any later stamp change makes the check fail. Readiness also needs the sender
 * ready, the same generation and canvas, this frame source still active, and matching revisions;
 * isStarted gives the same answer.
 */
package cast.extension;

import app.cast.SenderHandle;
import app.capability.CanvasState;
import app.capability.MediaSource2;
import app.capability.SessionFlags;

/** Verifies that an image frame load still matches the current canvas and frame source. */
final class ImageSessionCheck implements SessionFlags {
    final CastExtensionService owner;
    final CanvasState source;
    final MediaSource2 sourceState;
    final SenderHandle frameGroup;
    final long expectedEpoch;
    final ImageGroup frameSource;
    final long expectedVersion;

    ImageSessionCheck(CastExtensionService owner, CanvasState source, MediaSource2 sourceState, SenderHandle frameGroup, long expectedEpoch, ImageGroup frameSource) {
        this.owner = owner;
        this.source = source;
        this.sourceState = sourceState;
        this.frameGroup = frameGroup;
        this.expectedEpoch = expectedEpoch;
        this.frameSource = frameSource;
        this.expectedVersion = frameSource.stamp;
    }

    @Override
    public boolean isReady() {
        return frameGroup.isReady()
                && owner.generation == expectedEpoch
                && owner.canvas == sourceState
                && owner.canvasHost.activeFrameSource() == frameSource
                && frameSource.revision == source.revision
                && frameSource.stamp == expectedVersion;
    }

    @Override
    public boolean isStarted() {
        return isReady();
    }
}
