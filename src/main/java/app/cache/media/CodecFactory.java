/*
 * Creates MediaCodec instances wrapped in AsyncCodecAdapter, registers or unregisters a
 * noisy-audio broadcast receiver, or reports readiness through a PlaybackPosition, depending on
 * which constructor built it. The two Object fields are cast to whatever the called method needs.
 * A method called on an instance from a non-matching constructor throws ClassCastException, except
 * isAvailable, which then returns false.
 */
package app.cache.media;

import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.os.Handler;

import app.capability.PlaybackPosition;
import app.castplayer.Assertions;
import app.playback.ChannelStopTask;
import app.update.PendingStartTask;
import app.media.MediaRequest;
import app.media.MediaResult;
import app.media.MediaSourceFactory;

import codec.HandlerThreadSupplier;

import com.pelvilia.receiver.player.exolegacy.LoadSlot;
import com.pelvilia.receiver.player.exolegacy.SlotSequencer;

import java.io.IOException;

import playback.events.NoisyAudioListener;
import playback.events.NoisyAudioReceiver;

/**
 * The fields hold different things depending on the constructor. createCodec needs handler-thread
 * suppliers (providerOne, secondary), setEnabled needs a Context and a receiver, and isAvailable needs a PlaybackPosition
 * or null in secondary.
 */
public final class CodecFactory implements MediaSourceFactory {
    public Object providerOne;
    /**
     * Serves as the synchronous flag passed to AsyncCodecAdapter in createCodec, and as the
     * registered state in setEnabled.
     */
    public boolean enabled;
    public Object secondary;

    public CodecFactory(Context context, Handler handler, NoisyAudioListener listener) {
        this.providerOne = context.getApplicationContext();
        this.secondary = new NoisyAudioReceiver(this, handler, listener);
    }

    /**
     * Reads the current slot while holding the sequencer's monitor, then wraps it in a readiness
     * checker whose enabled flag is false.
     */
    public static CodecFactory create(SlotSequencer playbackSelector, PlaybackPosition audioCapabilities) {
        LoadSlot activePlaybackInfo;
        synchronized (playbackSelector) {
            activePlaybackInfo = (LoadSlot) playbackSelector.current;
        }
        return new CodecFactory(activePlaybackInfo, audioCapabilities, false);
    }

    public CodecFactory(int mode, boolean synchronizeCodec) {
        // Both suppliers use the same mode, with 0 and 1 as their second argument; they become the
        // two thread arguments of AsyncCodecAdapter.
        HandlerThreadSupplier firstSupplier = new HandlerThreadSupplier(mode, 0);
        HandlerThreadSupplier secondSupplier = new HandlerThreadSupplier(mode, 1);
        this.providerOne = firstSupplier;
        this.secondary = secondSupplier;
        this.enabled = synchronizeCodec;
    }

    public CodecFactory(PendingStartTask receiverConfig) {
        this.secondary = receiverConfig;
        // ChannelStopTask kind 15 receives this factory, and the PendingStartTask is kept in
        // secondary.
        this.providerOne = new ChannelStopTask(15, this);
    }

    /**
     * Mode 2 leaves every field at its default, which is the same null/false state the other
     * branch sets explicitly.
     */
    public CodecFactory(int i) {
        switch (i) {
            case 2:
                return;
            default:
                this.providerOne = null;
                this.enabled = false;
                this.secondary = null;
                return;
        }
    }

    public CodecFactory(LoadSlot player, PlaybackPosition state, boolean packageType) {
        this.providerOne = player;
        this.secondary = state;
        this.enabled = packageType;
    }

    @Override
    public final MediaResult createAdapter(MediaRequest request) throws IOException {
        return createCodec(request);
    }

    /** A configured asynchronous adapter around a new codec of the requested name. */
    public final AsyncCodecAdapter createCodec(MediaRequest mediaSourceWrapper) throws IOException {
        MediaCodec MediaCodec;
        String str = mediaSourceWrapper.codecInfo.name;
        AsyncCodecAdapter adapter = null;
        MediaCodec = null;
        try {
            Assertions.beginSection("createCodec:" + str);
            MediaCodec = MediaCodec.createByCodecName(str);
            adapter = new AsyncCodecAdapter(MediaCodec, ((HandlerThreadSupplier) this.providerOne).get(), ((HandlerThreadSupplier) this.secondary).get(), this.enabled);
            Assertions.endSection();
            AsyncCodecAdapter.configure(adapter, mediaSourceWrapper.mediaFormat, mediaSourceWrapper.surface, mediaSourceWrapper.crypto);
            return adapter;
        } catch (Exception e) {
            // Cleanup depends on how far creation got. Once the adapter exists it is released, and
            // it holds the codec. Before that, a codec that was already created is released
            // directly.
            if (adapter == null) {
                if (MediaCodec != null) {
                    MediaCodec.release();
                }
            } else {
                adapter.release();
            }
            // A precise rethrow, so the method still declares only IOException.
            throw e;
        }
    }

    public final boolean isAvailable() {
        try {
            PlaybackPosition playerSupport = (PlaybackPosition) this.secondary;
            // A null checker counts as available, and a checker that throws counts as unavailable.
            return playerSupport == null || playerSupport.isReady();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public final void setEnabled(boolean enable) {
        NoisyAudioReceiver receiver = (NoisyAudioReceiver) this.secondary;
        Context context = (Context) this.providerOne;
        // Acts only on a change of state, so repeated calls neither register the receiver twice
        // nor unregister one that is not registered.
        if (enable && !this.enabled) {
            context.registerReceiver(receiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
            this.enabled = true;
        } else if (!enable && this.enabled) {
            context.unregisterReceiver(receiver);
            this.enabled = false;
        }
    }

}
