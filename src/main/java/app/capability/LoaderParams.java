/*
 * Carries a loader's inputs as public final fields, stored exactly as passed with no null checks,
 * clamping or defaults.
 */
package app.capability;

import app.cache.net.MatchCondition;
import app.image.ImageRenderer;
import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

/** Immutable loader parameters. */
public final class LoaderParams {
  public final ImageRenderer source;
  public final CastReceiverSupport renderer;
  public final long positionUs;
  public final int width;
  public final int height;
  public final boolean primed;
  public final MatchCondition listener;

  public LoaderParams(ImageRenderer source,
      CastReceiverSupport renderer,
      long positionUs,
      int width,
      int height,
      boolean firstLoad,
      MatchCondition condition) {
    this.source = source;
    this.renderer = renderer;
    this.positionUs = positionUs;
    this.width = width;
    this.height = height;
    // The firstLoad argument is kept as primed and condition as listener, so match these fields to
    // the constructor by position rather than name.
    this.primed = firstLoad;
    this.listener = condition;
  }
}
