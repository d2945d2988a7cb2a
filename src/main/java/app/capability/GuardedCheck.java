package app.capability;

public final class GuardedCheck implements IosUsbDevices
{
public final int kind;
public final PlaybackSession session;
public final long generation;
public final IosUsbDevices modeCheck;

public GuardedCheck(PlaybackSession paramPlaybackSession, long paramLong, IosUsbDevices paramIosUsbDevices, int paramInt)
{
this.kind = paramInt;
this.session = paramPlaybackSession;
this.generation = paramLong;
this.modeCheck = paramIosUsbDevices;
 }

@Override
public final boolean isValid()
{
switch (kind) {
case 0:
// Valid only while the session keeps the captured generation and the same mode object, and that
// mode is itself valid. Both kinds behave the same.
return session.mediaGeneration == this.generation && session.playbackMode == this.modeCheck && this.modeCheck.isValid();
default:
return session.mediaGeneration == this.generation && session.playbackMode == this.modeCheck && this.modeCheck.isValid();
 }
 }

@Override
public final boolean isUsable()
{
switch (kind) {
case 0:
// Usable is the same as valid.
return isValid();
default:
return isValid();
 }
 }
}
