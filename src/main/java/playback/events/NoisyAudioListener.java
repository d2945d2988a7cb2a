package playback.events;

/** Hears that audio is about to become noisy (e.g. headphones were unplugged). */
public interface NoisyAudioListener {

    void onAudioBecomingNoisy();
}
