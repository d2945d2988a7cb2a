package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * The audio output an HDMI plug broadcast reports (AudioManager.ACTION_HDMI_AUDIO_PLUG): the
 * encodings the sink takes and its channel count. Unplugged, or without a broadcast, it is plain
 * stereo PCM.
 */
public final class BroadcastState {
    public static final BroadcastState DEFAULT = new BroadcastState(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);

    public final int[] supportedEncodings;
    public final int maxChannelCount;

    public BroadcastState(int[] supportedEncodings, int maxChannelCount) {
        int[] encodings = supportedEncodings == null ? new int[0] : supportedEncodings.clone();
        Arrays.sort(encodings);
        this.supportedEncodings = encodings;
        this.maxChannelCount = maxChannelCount;
    }

    public static BroadcastState fromIntent(Context context, Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return DEFAULT;
        }
        return new BroadcastState(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8));
    }

    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(supportedEncodings, encoding) >= 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BroadcastState)) {
            return false;
        }
        BroadcastState state = (BroadcastState) other;
        return maxChannelCount == state.maxChannelCount && Arrays.equals(supportedEncodings, state.supportedEncodings);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(supportedEncodings) + maxChannelCount;
    }
}
