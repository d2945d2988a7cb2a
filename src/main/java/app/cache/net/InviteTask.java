/*
 * Runs one of two jobs, chosen by mode, on objects cast from the constructor's arguments. Mode 0
 * sends a projection invite. Under the runtime lock it first confirms the start generation and
 * endpoint are current and the request was not rejected, then tries a background launch outside
 * the lock. A blocked launch, a thrown launch, or a missing background session is reported through
 * failProjection. Any other mode hands a surface to an RTSP video pipeline, but only if that
 * pipeline is still the player's current one.
 */
package app.cache.net;

import android.view.Surface;

import app.cast.CastReceiver;
import app.cast.ReceiverEndpoint;
import app.cast.RequestRecord;
import app.cast.RequestState;
import app.playback.RtspVideoPipeline;
import com.pelvilia.receiver.player.rtspnative.NativeRtspPlayer;
import launch.BackgroundLaunchGate;
import session.BackgroundSession;

public final class InviteTask
implements Runnable {
    public final int mode;
    public final long generation;
    public final Object holder;
    public final Object payload;
    public final Object target;

    public InviteTask(int n, long l, Object object, Object object2, Object object3) {
        this.mode = n;
        this.holder = object;
        this.target = object2;
        this.payload = object3;
        this.generation = l;
    }

    private final void sendInvite() {
        ReceiverRuntime receiverRuntime = ((RuntimeSessionBridge)this.holder).session;
        ReceiverEndpoint receiverEndpoint = (ReceiverEndpoint)this.target;
        RequestRecord requestRecord = (RequestRecord)this.payload;
        long l = this.generation;
        BackgroundSession backgroundSession;
        CastReceiver runtimeShell;
        String deviceId;
        long position;
        synchronized (receiverRuntime) {
            // A superseded start, an endpoint that is no longer current, or a missing record ends
            // the invite silently, with no notification.
            if (l != receiverRuntime.startGeneration || receiverRuntime.projectionController.getCurrentRequest() != receiverEndpoint || !receiverRuntime.projectionController.isCurrent(receiverEndpoint) || requestRecord == null) {
                return;
            }
            RequestState requestState = requestRecord.state;
            if (requestState == RequestState.REJECTED_NOT_READY || requestState == RequestState.REJECTED_BUSY || requestState == RequestState.REJECTED_UNSUPPORTED_MEDIA) {
                return;
            }
            backgroundSession = receiverRuntime.hooks.sessionFor(receiverRuntime.foregroundSources);
            runtimeShell = receiverRuntime.runtimeShell;
            // A null endpoint gives an empty device id for the launch.
            deviceId = receiverEndpoint == null ? "" : receiverEndpoint.deviceId;
            // The store's current session generation, passed to failProjection.
            position = receiverRuntime.receiverStateStore.getState().generation;
        }
        if (runtimeShell != null) {
            // The health monitor is pointed at the endpoint before the launch; it is reset to null
            // only when failProjection returns true.
            runtimeShell.healthMonitor.configure(receiverEndpoint);
        }
        launched: {
            if (backgroundSession != null) {
                try {
                    if (BackgroundLaunchGate.tryLaunch(backgroundSession.token, deviceId, backgroundSession.extra)) {
                        break launched;
                    }
                }
                catch (RuntimeException runtimeException) {
                    // A failed launch is reported below like a blocked one.
                }
            }
            // With no background session the reason is UI_LAUNCH_FAILED; with one whose launch
            // returned false or threw, it is BACKGROUND_LAUNCH_BLOCKED.
            if (receiverRuntime.failProjection(receiverEndpoint, l, position, backgroundSession == null ? "UI_LAUNCH_FAILED" : "BACKGROUND_LAUNCH_BLOCKED", "\u7cfb\u7edf\u963b\u6b62\u81ea\u52a8\u6253\u5f00\u63a5\u6536\u7aef") && runtimeShell != null) {
                runtimeShell.healthMonitor.configure(null);
            }
        }
        // Every invite that passed the early checks ends with a notification, whether it launched
        // or failed.
        synchronized (receiverRuntime) {
            receiverRuntime.notifyState("projection-invite");
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.sendInvite();
                return;
            }
            default: {
                NativeRtspPlayer nativeRtspPlayer = (NativeRtspPlayer)this.holder;
                RtspVideoPipeline rtspVideoPipeline2;
                // The pipeline is compared by identity under pipelineLock, and the surface is then
                // set outside the lock with this task's generation.
                synchronized (nativeRtspPlayer.pipelineLock) {
                    RtspVideoPipeline rtspVideoPipeline = nativeRtspPlayer.videoPipeline;
                    rtspVideoPipeline2 = (RtspVideoPipeline)this.target;
                    if (rtspVideoPipeline != rtspVideoPipeline2) {
                        return;
                    }
                }
                Surface surface = (Surface)this.payload;
                rtspVideoPipeline2.setOutputSurface(this.generation, surface);
                return;
            }
        }
    }
}
