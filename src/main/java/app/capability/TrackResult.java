/*
 * Immutable pair holding an image renderer and a match condition, the renderer counterpart of
 * SourceResult.
 */
package app.capability;

import app.image.ImageRenderer;
import app.cache.net.MatchCondition;

public final class TrackResult
{
public final ImageRenderer renderer;
public final MatchCondition condition;

public TrackResult(ImageRenderer paramImageRenderer, MatchCondition paramAttemptCondition)
{
this.renderer = paramImageRenderer;
this.condition = paramAttemptCondition;
 }
}
