/*
 * UPnP RenderingControl service that keeps a 0..100 volume, a mute flag and the last audible
 * volume, mirrors them to an output, and writes them to the system audio stream. SOAP actions
 * arrive through handleAction, while a background poll (ActionTask kind 0) pulls changes made on
 * the device itself. Both run under this object's lock, and changeCount lets the poll discard
 * readings that a concurrent Set action has made stale. Every change is announced to event
 * subscribers whose service type contains "rendering".
 */
package cast.extension;

import android.content.Context;
import android.media.AudioManager;

import app.cast.CastLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class RenderingControlService implements UpnpService {
    public final AdaptiveCodecFactory output;
    public int volume = 100;
    public boolean muted;
    public int lastVolume = 100;
    public final UpnpEventPublisher host;
    public final DlnaVolumeLimiter volumeLimiter;
    /**
     * Bumped by every Set action, and by syncVolume when the state moves. The poll compares it
     * before and after its unlocked read.
     */
    public long changeCount = 0;

    public RenderingControlService(AdaptiveCodecFactory vlcOut, UpnpEventPublisher hostDevice, DlnaVolumeLimiter limiter) {
        this.output = vlcOut;
        this.host = hostDevice;
        this.volumeLimiter = limiter;
        // Aligns the initial state with the limiter's readings before any poll or action sees it.
        this.applyVolumeLimits();
        ActionTask volumePoll = new ActionTask(0, this);
        // One shared scheduler polls the system volume every second.
        synchronized (hostDevice) {
            // Only the service constructed while workerExecutor is still null has its poll
            // scheduled. Later constructions leave the existing scheduler as it is and do not
            // schedule their own poll task.
            if (hostDevice.workerExecutor == null) {
                (hostDevice.workerExecutor = Executors.newSingleThreadScheduledExecutor(new CastThreadFactory(1)))
                        .scheduleWithFixedDelay(new DlnaTask(hostDevice, volumePoll, 5), 0L, 1L, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    public final String getServiceType() { return "urn:schemas-upnp-org:service:RenderingControl:1"; }

    @Override
    public final boolean supportsAction(String action) {
        return "SetVolume".equals(action) || "GetVolume".equals(action)
                || "SetMute".equals(action) || "GetMute".equals(action);
    }

    @Override
    public final synchronized String handleAction(String action, String body) {
        String svcType = this.getServiceType();
        String instanceId = DlnaUtils.extractXmlElement(body, "InstanceID");
        String instanceErr;
        // An empty or "0" InstanceID is accepted; any other value, such as "1", gets fault 718.
        if (instanceId.length() != 0 && !"0".equals(instanceId)) {
            instanceErr = SoapUtils.buildFault("718", "The specified instanceID is invalid for this AVTransport");
        } else {
            instanceErr = null;
        }
        if (instanceErr != null) {
            return instanceErr;
        } else {
            // These values are kept so the state can be rolled back if the system write fails.
            int previousVolume = this.volume;
            boolean previousMuted = this.muted;
            int previousLastVolume = this.lastVolume;

            if ("SetVolume".equals(action)) {
                // changeCount is incremented before the write, so a poll that read the system
                // earlier drops its result.
                ++this.changeCount;
                String volStr = DlnaUtils.extractXmlElement(body, "DesiredVolume");
                int desiredVolume = this.volume;
                // A missing or non-numeric value keeps the current volume. The result is clamped,
                // so "150" sets 100, and "-5" sets 0 and mutes while leaving lastVolume unchanged.
                try {
                    desiredVolume = Integer.parseInt(volStr);
                } catch (Exception ignored) {}
                desiredVolume = Math.max(0, Math.min(100, desiredVolume));
                this.volume = desiredVolume;
                if (desiredVolume > 0) this.lastVolume = desiredVolume;
                this.muted = (desiredVolume == 0);
                this.output.setLevel(this.volume);
                this.output.setEnabled(this.muted);
                try {
                    this.applyDeviceVolume();
                } catch (RuntimeException error) {
                    this.restoreState(previousVolume, previousLastVolume, previousMuted);
                    this.applyVolumeLimits();
                    return SoapUtils.buildFault("501", "Action Failed");
                }
                // The system is re-read afterwards, so the stored values reflect what the limiter
                // reports, not only what was requested.
                this.applyVolumeLimits();
                this.publishRenderingDevices();
                return SoapUtils.buildResponse(action, svcType, "");

            } else if ("GetVolume".equals(action)) {
                // The state is synced first, so the reply matches the system level even between
                // polls.
                this.syncVolume();
                return SoapUtils.buildResponse(action, svcType, "<CurrentVolume>" + this.volume + "</CurrentVolume>");

            } else if ("SetMute".equals(action)) {
                ++this.changeCount;
                String muteStr = DlnaUtils.extractXmlElement(body, "DesiredMute");
                // Only "1", "true" or "yes" mute, the last two in any case; any other value,
                // including an empty one, unmutes.
                boolean isMuted = "1".equals(muteStr) || "true".equalsIgnoreCase(muteStr) || "yes".equalsIgnoreCase(muteStr);
                if (isMuted) {
                    // The audible level is remembered before muting: at volume 40, mute followed
                    // by unmute returns to 40.
                    if (!this.muted && this.volume > 0) {
                        this.lastVolume = this.volume;
                    }
                    this.muted = true;
                    this.output.setEnabled(true);
                } else {
                    this.muted = false;
                    // Unmuting restores lastVolume, clamped to 0..100, rather than keeping the
                    // muted volume.
                    this.volume = Math.max(0, Math.min(100, this.lastVolume));
                    this.output.setLevel(this.volume);
                    this.output.setEnabled(false);
                }
                try {
                    this.applyDeviceVolume();
                } catch (RuntimeException error) {
                    this.restoreState(previousVolume, previousLastVolume, previousMuted);
                    this.applyVolumeLimits();
                    return SoapUtils.buildFault("501", "Action Failed");
                }
                this.applyVolumeLimits();
                this.publishRenderingDevices();
                return SoapUtils.buildResponse(action, svcType, "");

            } else if ("GetMute".equals(action)) {
                this.syncVolume();
                return SoapUtils.buildResponse(action, svcType, "<CurrentMute>" + (this.muted ? "1" : "0") + "</CurrentMute>");

            } else {
                return DlnaUtils.invalidActionError();
            }
        }
    }

    /**
     * Applies the limiter's current readings. Only if volume or mute moved does it bump
     * changeCount and notify subscribers.
     */
    public final void syncVolume() {
        int previousVolume = this.volume;
        boolean previousMuted = this.muted;
        this.applyVolumeLimits();
        if (this.volume != previousVolume || this.muted != previousMuted) {
            ++this.changeCount;
            this.publishRenderingDevices();
        }
    }

    public final void applyVolumeLimits() {
        // The limiter's value is clamped to 0..100, and a volume of 0 is handed to readMuted as
        // muted.
        this.volume = Math.max(0, Math.min(100, this.volumeLimiter.readVolumePercent(this.volume)));
        this.muted = this.volumeLimiter.readMuted(this.muted || this.volume == 0);
        if (!this.muted && this.volume > 0) {
            this.lastVolume = this.volume;
        }
        this.output.setLevel(this.volume);
        this.output.setEnabled(this.muted);
    }

    /**
     * Scales the 0..100 volume to the stream's maximum: 50 with a maximum of 15 gives round(7.5) =
     * 8, and muted writes 0. Every failure surfaces as IllegalStateException, which handleAction
     * catches as a RuntimeException so it can roll back.
     */
    public final void applyDeviceVolume() {
        DlnaVolumeLimiter limiter = this.volumeLimiter;
        int requestedVolume = this.volume;
        boolean requestedMuted = this.muted;
        CastLog log = (CastLog) limiter.logger;
        Context context = (Context) limiter.context;
        if (context == null) {
            throw new IllegalStateException("system audio service unavailable");
        }
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService("audio");
            if (audioManager == null) {
                throw new IllegalStateException("system audio service unavailable");
            }
            int maxStreamVolume = audioManager.getStreamMaxVolume(3);
            int streamVolume = 0;
            if (!requestedMuted) {
                streamVolume = Math.round(Math.max(0, Math.min(100, requestedVolume)) / 100.0F * maxStreamVolume);
            }
            audioManager.setStreamVolume(3, streamVolume, 1);
            if (log != null) {
                log.debug("dlna", "set-device-volume",
                        "volume=" + requestedVolume + " muted=" + requestedMuted + " stream=" + streamVolume + "/" + maxStreamVolume);
            }
        } catch (RuntimeException error) {
            if (log != null) {
                log.warn("dlna", "set-device-volume-failed", error.getClass().getSimpleName() + ": " + error.getMessage());
            }
            // The failure is wrapped after logging, so callers see a single exception type.
            throw new IllegalStateException("system volume write failed", error);
        }
    }

    /**
     * Puts the fields and the output back, without publishing and without touching changeCount.
     */
    public final void restoreState(int restoredVolume, int restoredLastVolume, boolean restoredMuted) {
        this.volume = restoredVolume;
        this.muted = restoredMuted;
        this.lastVolume = restoredLastVolume;
        this.output.setLevel(this.volume);
        this.output.setEnabled(this.muted);
    }

    /**
     * Prunes expired subscriptions and copies the matching ones under the publisher lock, then
     * enqueues them after releasing it, so the lock is not held while events are queued.
     */
    public final void publishRenderingDevices() {
        UpnpEventPublisher publisher = this.host;
        ArrayList<EventSubscription> targets;
        synchronized (publisher) {
            publisher.removeExpired();
            targets = new ArrayList<>();
            for (EventSubscription subscription : publisher.subscriptions) {
                if (UpnpEventPublisher.containsIgnoreCase(subscription.serviceType, "rendering")) {
                    targets.add(subscription);
                }
            }
        }
        publisher.enqueueAll(targets);
    }
}
