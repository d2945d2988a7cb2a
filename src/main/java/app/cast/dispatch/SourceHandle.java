package app.cast.dispatch;

/**
 * A media source handed on by the RTSP route; RtspSourceWrapper carries an RtspMediaSource
 * through it. Its users call no members on it.
 */
public interface SourceHandle {
}
