/*
 * Adapts one target object to many callback interfaces at once; each implemented method casts
 * target to the type its interface needs. Where a method serves several uses, the kind code picks
 * the behaviour: which Player.Listener callback accept invokes, what apply returns, and whether
 * tryRun forwards to an EventSink or a StubCastHost. Methods that ignore kind depend only on the
 * target's type. A caller must therefore pair each kind with a target of the matching type, or the
 * cast throws ClassCastException on the first call.
 */
package app.task;

import android.view.Display;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ProgressiveMediaExtractor;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.VideoFrameProcessingException;
import com.google.android.exoplayer2.video.VideoSize;

import app.update.UpdateCheckTask;
import app.update.UpdateStateProvider;
import app.update.Theme;

import app.cast.ListenerCallbacks;
import app.cast.EventSink;
import app.cast.ReceiverEndpoint;
import app.cast.StubCastHost;

import app.capability.ActionGate;
import app.capability.MediaSource2;
import app.capability.SessionFlags;

import cast.extension.SourceWatcher;
import cast.extension.ReceiverAdapter;
import cast.extension.PlaybackSourceHolder;

import app.cache.net.RtspEventHandler;
import app.playback.PlaybackAdapter;
import app.castplayer.ItemConsumer;
import app.castplayer.Util;
import app.castplayer.Assertions;

import effect.ProcessingListener;
import extractor.SendOptions;
import extractor.TimeConverter;
import media.sampletable.SampleTableEntry;
import app.extraction.SampleTable;
import mediacodec.CodecInfo;
import mediacodec.CodecScorer;
import mediacodec.CodecUtil;
import app.mapping.ValueMapper;
import video.FrameReleaseTimer;

import java.util.List;

public final class ListenerAdapter implements ProgressiveMediaExtractor.Factory, ProcessingListener, ItemConsumer, ValueMapper, ActionGate, UpdateStateProvider, TimeConverter, ListenerCallbacks, PlaybackSourceHolder, CodecScorer {
    /**
     * Selects the branch in apply, accept, tryDispatch and tryRun; every other method ignores it.
     */
    public final int kind;
    public final Object target;

    public ListenerAdapter(int kind, Object object) {
        this.kind = kind;
        this.target = object;
    }

    private void onSessionEvent(ReceiverEndpoint receiverEndpoint, MediaSource2 mediaSource2) {
    }

    private void onSessionUpdate(ReceiverEndpoint receiverEndpoint, MediaSource2 mediaSource2) {
    }

    @Override
    public void attachSession(ReceiverEndpoint receiverEndpoint) {
        SourceWatcher sourceWatcher = (SourceWatcher) this.target;
        // Forwards only when a subscriber is registered on the watcher, passing the watcher's
        // current media source; with no subscriber the endpoint is ignored.
        ListenerCallbacks listenerCallbacks = sourceWatcher.subscriberState;
        if (listenerCallbacks != null) {
            listenerCallbacks.onEvent(receiverEndpoint, sourceWatcher.mediaSource);
        }
    }

    @Override
    public void onEvent(ReceiverEndpoint receiverEndpoint, MediaSource2 mediaSource2) {
        int kind = this.kind;
    }

    @Override
    public Theme getState() {
        return (Theme) this.target;
    }

    @Override
    public Object apply(Object object) {
        // Kind 3 ignores the input beyond its cast to Clock and returns the target as an
        // AnalyticsCollector. Every other kind returns the given SampleTableEntry unchanged; the
        // getClass call only makes a null target throw.
        switch (this.kind) {
            default: {
                SampleTableEntry sampleEntry = (SampleTableEntry)object;
                ((SampleTable)this.target).getClass();
                return sampleEntry;
            }
            case 3: 
        }
        object = (Clock)object;
        return (AnalyticsCollector)this.target;
    }

    @Override
    public long toSamplePosition(long timeUs) {
        SendOptions sendOptions = (SendOptions)this.target;
        // Converts microseconds to a sample index: with sampleRate 44100, 1,500,000 us gives
        // 1,500,000 * 44100 / 1,000,000 = 66150. The bounds passed to Util.clamp are 0 and
        // totalSamples - 1.
        return Util.clamp(timeUs * sendOptions.sampleRate / 1000000L, 0L, sendOptions.totalSamples - 1L);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int score(Object object) {
        object = (CodecInfo)object;
        String mimeType = ((CodecInfo) object).mimeType;
        Format format = (Format)this.target;
        // Scores 1 when the codec's MIME type equals the format's sample MIME type or
        // CodecUtil.alternativeMimeType(format), and isFormatSupported(format, false) accepts the
        // format; any other codec scores 0.
        int result = 0;
        if ((!mimeType.equals(format.sampleMimeType) && !((CodecInfo) object).mimeType.equals(CodecUtil.alternativeMimeType(format))) ? false : true && ((CodecInfo) object).isFormatSupported(format, false)) {
            result = 1;
        }
        return result;
    }

    @Override
    public PlaybackAdapter e() {
        // Creates a new PlaybackAdapter on each call, every one built from the same
        // ExtractorsFactory target.
        return new PlaybackAdapter((ExtractorsFactory)this.target);
    }

    @Override
    public void accept(Object object) {
        int kind = this.kind;
        object = (Player.Listener)object;
        // Each kind calls a different callback with target as the argument: 4
        // onMediaMetadataChanged (it leaves the switch and reaches the last line), 5 audio
        // attributes, 6 track selection parameters, 7 a cue List, 8 a CueGroup, 9 the metadata
        // read from the target's B.Q, 10 Metadata, 11 DeviceInfo, and any other kind
        // onVideoSizeChanged.
        switch (kind) {
            default: {
                ((Player.Listener)object).onVideoSizeChanged((VideoSize)this.target);
                return;
            }
            case 11: {
                ((Player.Listener)object).onDeviceInfoChanged((DeviceInfo)this.target);
                return;
            }
            case 10: {
                ((Player.Listener)object).onMetadata((Metadata)this.target);
                return;
            }
            case 9: {
                ((Player.Listener)object).onMediaMetadataChanged(((com.google.android.exoplayer2.c_2)this.target).B.Q);
                return;
            }
            case 8: {
                ((Player.Listener)object).onCues((CueGroup)this.target);
                return;
            }
            case 7: {
                ((Player.Listener)object).onCues((List)this.target);
                return;
            }
            case 6: {
                ((Player.Listener)object).onTrackSelectionParametersChanged((TrackSelectionParameters)this.target);
                return;
            }
            case 5: {
                ((Player.Listener)object).onAudioAttributesChanged((AudioAttributes)this.target);
                return;
            }
            case 4: 
        }
        ((Player.Listener)object).onMediaMetadataChanged((MediaMetadata)this.target);
    }

    @Override
    public void onFrameProcessingError(VideoFrameProcessingException videoFrameProcessingException) {
        ((RtspEventHandler)this.target).onDecoderError(videoFrameProcessingException);
    }

    public boolean isInactive() {
        // Reads the cancelled flag on every call, so the result becomes false as soon as the
        // UpdateCheckTask is cancelled.
        return !((UpdateCheckTask)this.target).cancelled;
    }

    /** PlaybackSourceHolder's name for the same check GuardedTask calls isInactive: the task is not cancelled. */
    @Override
    public boolean isActive() {
        return this.isInactive();
    }

    public void updateRefreshRate(Display object) {
        FrameReleaseTimer releaseTimer = (FrameReleaseTimer)this.target;
        releaseTimer.getClass();
        if (object != null) {
            double refreshRate = object.getRefreshRate();
            Double.isNaN(refreshRate);
            // A 60 Hz display gives 1e9 / 60, truncated to 16,666,666 ns per frame; the release
            // offset is 80% of that, 13,333,332 ns.
            releaseTimer.framePeriodNs = (long)(1.0E9 / refreshRate);
            releaseTimer.releaseOffsetNs = releaseTimer.framePeriodNs * 80L / 100L;
        } else {
            // Without a display, both values are reset to C.TIME_UNSET instead of keeping a period
            // from an earlier display.
            Assertions.warn("VideoFrameReleaseHelper", "Unable to query display refresh rate");
            releaseTimer.framePeriodNs = C.TIME_UNSET;
            releaseTimer.releaseOffsetNs = C.TIME_UNSET;
        }
    }

    @Override
    public ReceiverEndpoint getSession() {
        // Exposes no session through this adapter.
        return null;
    }

    @Override
    public boolean tryDispatch(MediaSource2 mediaSource2, SessionFlags sessionFlags, String string, Runnable runnable) {
        // Both branches behave the same way: the runnable runs synchronously on the calling thread
        // only when sessionFlags reports ready, and the return value says whether it ran.
        switch (this.kind) {
            default: {
                if (sessionFlags.isReady()) {
                    runnable.run();
                    return true;
                }
                return false;
            }
            case 23: 
        }
        if (sessionFlags.isReady()) {
            runnable.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean tryRun(MediaSource2 mediaSource2, ReceiverAdapter receiverAdapter, Runnable runnable) {
        // Kind 23 needs a StubCastHost target and every other kind needs an EventSink; both
        // receive the same three arguments.
        switch (this.kind) {
            default: {
                return ((EventSink)this.target).tryRunFor(mediaSource2, receiverAdapter, runnable);
            }
            case 23: 
        }
        return ((StubCastHost)this.target).tryRunFor(mediaSource2, receiverAdapter, runnable);
    }
}
