package app.playback;

import com.pelvilia.receiver.airplay.ControllerRouter;
import com.pelvilia.receiver.airplay.LegacyPcmAudioDevice;

/** The body of an AirPlay worker thread, picked by kind: 10 the codec loop, 12 the audio device loop. */
public final class AudioDeviceLoop implements Runnable {

    public final int kind;

    public final Object target;

    public AudioDeviceLoop(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                ((ControllerRouter) target).runCodecLoop();
                return;
            case 12:
                ((LegacyPcmAudioDevice) target).runDevice();
                return;
            default:
                throw new IllegalStateException("Unknown loop kind " + kind);
        }
    }
}
