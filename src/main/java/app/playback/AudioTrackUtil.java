/*
 * Thin static wrappers that pass AudioTrack writes, output routing and AudioManager queries
 * straight to the platform.
 */
package app.playback;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * AudioTrack and AudioManager helper calls.
 */
public abstract class AudioTrackUtil {
    /** 非阻塞写入 ByteBuffer，带时间戳。 */
    public static int writeBuffer(AudioTrack track, ByteBuffer buffer, int sizeInBytes, long timestampNs) {
        // Non-blocking: AudioTrack returns the bytes it accepted, which can be fewer than
        // sizeInBytes or zero when its buffer is full, or a negative error code, so callers must
        // resubmit the rest.
        return track.write(buffer, sizeInBytes, AudioTrack.WRITE_NON_BLOCKING, timestampNs);
    }

    /** 非阻塞写入 PCM 字节数组。 */
    public static int writeBytes(AudioTrack track, byte[] buffer, int offsetInBytes, int sizeInBytes) {
        // Same non-blocking contract; offsetInBytes and sizeInBytes index into buffer.
        return track.write(buffer, offsetInBytes, sizeInBytes, AudioTrack.WRITE_NON_BLOCKING);
    }

    /** 显式路由 */
    public static void setPreferredOutput(AudioTrack track, AudioDeviceInfo device) {
        track.setPreferredDevice(device);
    }

    /** 音乐流是否静音。 */
    public static boolean isStreamMuted(AudioManager audioManager) {
        // Only the music stream is checked.
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /** 获取输出设备列表。 */
    public static AudioDeviceInfo[] getOutputDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }
}
