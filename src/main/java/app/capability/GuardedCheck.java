/*
 * SessionFlags view that reports ready only while the session still has the captured media
 * generation and the same playback mode object, and that mode itself is ready.
 */
package app.capability;

public final class GuardedCheck implements SessionFlags
{
public final int kind;
public final PlaybackSession session;
public final long generation;
public final SessionFlags modeCheck;

public GuardedCheck(PlaybackSession paramPlaybackSession, long paramLong, SessionFlags paramIosUsbDevices, int paramInt)
{
this.kind = paramInt;
this.session = paramPlaybackSession;
this.generation = paramLong;
this.modeCheck = paramIosUsbDevices;
 }

@Override
public final boolean isReady()
{
// Both kinds run the same test. The mode is compared by reference, so an equal but distinct mode
// object fails.
switch (kind) {
case 0:
return session.mediaGeneration == this.generation && session.playbackMode == this.modeCheck && this.modeCheck.isReady();
default:
return session.mediaGeneration == this.generation && session.playbackMode == this.modeCheck && this.modeCheck.isReady();
 }
 }

@Override
public final boolean isStarted()
{
// isStarted is exactly the isReady test.
switch (kind) {
case 0:
return isReady();
default:
return isReady();
 }
 }
}
