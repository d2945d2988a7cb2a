package app.cast.dispatch;

import loader.Loadable;

/** The load of one RTSP track's data (its RTP packets), which the media period's loader callback (RuntimeStateHolder type 13) hears about. */
public interface TrackDataLoadable extends Loadable {
}
