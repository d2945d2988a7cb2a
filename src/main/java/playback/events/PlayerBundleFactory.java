/*
 * Gathers many small callbacks into one class, so a single instance serves as a Bundleable
 * creator, extractor factory, ID3 frame filter, bridge operation and notice sink. show routes an
 * overlay message to whichever host is live: a text view in a window, the cast receiver shell, or
 * a toast. e rebuilds player value objects from Bundles, with defaults for most missing keys.
 * Several of the remaining methods return constants, cast their argument or do nothing.
 */
package playback.events;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.access.CastSessionOwner;
import app.cache.net.ReceiverRuntime;
import app.cast.CastReceiver;
import app.capability.ConfirmationButtons;
import app.capability.SessionFlags;
import app.capability.UserNoticeSink;
import app.castplayer.Assertions;
import app.castplayer.EventInvoker;
import app.castplayer.NetworkMonitor;
import app.castplayer.NotifyRunnable;
import app.legal.ResultCallback;
import app.mapping.ValueMapper;
import app.playback.AcceptTask;
import app.playback.ComponentHolder;
import app.task.ListenerAdapter;
import app.task.OverlayMessage;
import app.task.TrackGroupInfo;
import app.update.ReceiverUiUtils;
import app.update.Theme;
import app.update.WebHostSupport;

import media.effects.EffectListener;
import media.extractor.ExtractorFactories;
import media.id3.FrameIdFilter;
import media.sampletable.SampleTableEntry;
import media.timeline.PeriodExtras;
import media.video.VideoColorInfo;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;
import com.pelvilia.receiver.screenruntime.play.BridgeOperation;
import com.pelvilia.receiver.screenruntime.play.MediaProgress;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.util.VideoFrameProcessingException;
import com.google.android.exoplayer2.video.VideoSize;
import com.jalrobex.labi.cast.receiver.MainActivity;
import com.jalrobex.labi.cast.receiver.PlaybackActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * One class serves many callback interfaces. kind picks the behaviour of e, invoke2,
 * loadExtractorConstructor and the no-argument createExtractors; the other methods ignore it.
 */
public final class PlayerBundleFactory implements Bundleable.Creator, EventInvoker, ValueMapper, BridgeOperation, ExtractorsFactory, ResultCallback, ConfirmationButtons, UserNoticeSink, FrameIdFilter, SessionFlags, EffectListener {

    /**
     * Final, so each instance takes one fixed branch in every switch: e uses 0 to 7 and sends
     * every other value to VideoSize, invoke2 uses 14 and 15, loadExtractorConstructor uses 17 and
     * createExtractors() uses 19.
     */
    public final int kind;


    /**
     * Any int is accepted; a value not named in a switch gets that switch's default branch.
     */
    public PlayerBundleFactory(int i) {
        this.kind = i;
    }

    /**
     * Does nothing when the weak player activity reference is empty or the activity is finishing
     * or destroyed, so a message never reaches an activity that is going away. A non-null window
     * selects the overlay path; a null window selects a path chosen by activity type.
     */
    @Override
    public final void show(OverlayMessage overlayMessage, Window window) {
        Activity activity = WebHostSupport.playerRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (activity.isDestroyed()) {
                return;
            }

            if (window != null) {
                // When the window differs from the one held, the old holder's view is detached and
                // a new holder and weak reference are made, so the holder always matches the last
                // window passed in.
                Window currentWindow = WebHostSupport.hostRef.get();
                if (currentWindow != window) {
                    ComponentHolder componentHolder = WebHostSupport.host;
                    if (componentHolder != null) {
                        componentHolder.detachView();
                    }

                    WebHostSupport.host = null;
                    WebHostSupport.hostRef.clear();
                    WebHostSupport.hostRef = new WeakReference(window);
                    WebHostSupport.host = new ComponentHolder(window);
                }

                ComponentHolder componentHolder2 = WebHostSupport.host;
                // getClass() serves as a null check and throws NullPointerException if no holder
                // exists.
                componentHolder2.getClass();
                ComponentHolder.checkMainThread();
                ViewGroup viewGroup2 = (ViewGroup)((WeakReference)componentHolder2.store).get();
                // Only type 2 messages are drawn, and only while the holder's weakly held
                // container is still attached; every other case returns with no change.
                if (overlayMessage.type == 2 && viewGroup2 != null && viewGroup2.isAttachedToWindow()) {

                    Handler handler = (Handler)componentHolder2.owner;
                    AcceptTask channelStopTask = (AcceptTask)componentHolder2.source;
                    // Removing the pending task before reposting it means a second message within
                    // 2500 ms restarts the delay instead of leaving two tasks queued.
                    handler.removeCallbacks(channelStopTask);
                    TextView textView = (TextView)componentHolder2.anchor;
                    // Adding a view that already has a parent throws, so the text view is attached
                    // only the first time.
                    if (textView.getParent() == null) {
                        viewGroup2.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    }

                    textView.setText((String)overlayMessage.text);
                    textView.setVisibility(View.VISIBLE);
                    textView.bringToFront();
                    handler.postDelayed(channelStopTask, 2500L);
                    return;
                }
                return;
            }

            if (activity instanceof PlaybackActivity) {
                // On PlaybackActivity the message goes to the receiver shell with
                // SessionFlags.EMPTY; if the shell is null the message is dropped.
                CastReceiver castReceiver = ReceiverRuntime.INSTANCE.runtimeShell;
                if (castReceiver != null) {
                    castReceiver.showMessage(overlayMessage, SessionFlags.EMPTY);
                    return;
                }

                return;
            }

            // MainActivity shows the text as a toast; any other activity type gets nothing.
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).showToast((String)overlayMessage.text, true);
            }
        }
    }

    @Override
    public final Object apply(Object obj) {
        // Cast only: the same object comes back, and an object of another type throws
        // ClassCastException.
        return (SampleTableEntry) obj;
    }

    // Accepts "COMM" and "MLLT" frame ids; for major version 2 the fourth character is ignored.
    @Override
    public final boolean matches(int majorVersion, int id0, int id1, int id2, int id3) {
        // Trace: for ids C,O,M and a fourth character other than M with majorVersion 3, the first
        // test is true, so the MLLT check runs and returns false; with majorVersion 2 the first
        // test is false and true is returned.
        if (id0 != 67 || id1 != 79 || id2 != 77 || id3 != 77 && majorVersion != 2) {
            return id0 == 77 && id1 == 76 && id2 == 76 && (id3 == 84 || majorVersion == 2);
        }
        return true;
    }

    @Override
    public final boolean isReady() {
        // Always reports ready; no state is consulted.
        return true;
    }

    @Override
    public final Extractor[] createExtractors(Uri uri, Map map) {
        int i = this.kind;
        return ExtractorFactories.create(this, uri, map);
    }

    @Override
    public final void invoke(Object obj, NotifyRunnable notifyRunnable) {
        AnalyticsListener analyticsListener = (AnalyticsListener) obj;
    }

    @Override
    public final Bundleable e(Bundle bundle) {
        // Each branch reads the keys of one value type, and a missing key gets the default written
        // beside it, so a partly filled Bundle still yields an object.
        switch (this.kind) {
            case 0:
                // Speed and pitch both default to 1.0f, so an empty Bundle gives normal-rate
                // playback parameters.
                return new PlaybackParameters(bundle.getFloat(PlaybackParameters.C, 1.0f), bundle.getFloat(PlaybackParameters.D, 1.0f));
            case 1:
                // A missing type reads as -1, which matches no case and throws
                // IllegalArgumentException, as does any type above 3; types 0 to 3 go to the
                // creator for that subtype.
                int type = bundle.getInt(Rating.KEY_TYPE, -1);
                Rating rating;
                switch (type) {
                    case 0:
                        rating = (Rating) Coordinator.CREATOR.e(bundle);
                        break;
                    case 1:
                        rating = (Rating) MediaSettings.CREATOR.e(bundle);
                        break;
                    case 2:
                        rating = (Rating) SampleSource.CREATOR.e(bundle);
                        break;
                    case 3:
                        rating = (Rating) AppTheme.CREATOR.e(bundle);
                        break;
                    default:
                        throw new IllegalArgumentException(AirPlayStatusCodes.format(type, "Unknown RatingType: "));
                }
                return rating;
            case 2:
                // checkArgument rejects a Bundle whose type is not 2, so a Bundle for another
                // subtype is not misread.
                Assertions.checkArgument(bundle.getInt(Rating.KEY_TYPE, -1) == 2);
                int maxStars = bundle.getInt(SampleSource.KEY_MAX, 5);
                float starValue = bundle.getFloat(SampleSource.KEY_VALUE, -1.0f);
                // The value -1.0f, which is also the default when the key is absent, picks the
                // max-only constructor; for example max 5 with value 3.5f gives SampleSource(3.5f,
                // 5).
                return starValue == -1.0f ? new SampleSource(maxStars) : new SampleSource(starValue, maxStars);
            case 3:
                Assertions.checkArgument(bundle.getInt(Rating.KEY_TYPE, -1) == 3);
                // The type must be 3; the value flag is read only when the rated flag is true, and
                // otherwise the no-argument constructor is used.
                return bundle.getBoolean(AppTheme.KEY_RATED, false) ? new AppTheme(bundle.getBoolean(AppTheme.KEY_VALUE, false)) : new AppTheme();
            case 4:
                int windowIndex = bundle.getInt(HttpHelpers.KEY_WINDOW_INDEX, 0);
                // The unset time is used when no duration was stored.
                long durationUs = bundle.getLong(HttpHelpers.KEY_DURATION, C.TIME_UNSET);
                long positionUs = bundle.getLong(HttpHelpers.KEY_POSITION, 0L);
                boolean placeholder = bundle.getBoolean(HttpHelpers.KEY_PLACEHOLDER, false);
                Bundle extrasBundle = bundle.getBundle(HttpHelpers.KEY_EXTRAS);
                PeriodExtras periodExtras;
                // Absent extras become PeriodExtras.NONE rather than null.
                if (extrasBundle != null) {
                    periodExtras = (PeriodExtras) PeriodExtras.CREATOR.e(extrasBundle);
                } else {
                    periodExtras = PeriodExtras.NONE;
                }
                HttpHelpers period = new HttpHelpers();
                // The id and uid are not stored in the Bundle, so the rebuilt period carries null
                // for both.
                period.set(null, null, windowIndex, durationUs, positionUs, periodExtras, placeholder);
                return period;
            case 5:
                Bundle itemBundle = bundle.getBundle(com.google.android.exoplayer2.Timeline.Window.V);
                // A missing media item becomes MediaItem.EMPTY and missing live settings become
                // null; the three time fields read next default to C.TIME_UNSET.
                MediaItem mediaItem = itemBundle != null ? (MediaItem) MediaItem.CREATOR.e(itemBundle) : MediaItem.EMPTY;
                long startTimeMs = bundle.getLong(com.google.android.exoplayer2.Timeline.Window.W, C.TIME_UNSET);
                long windowStartTimeMs = bundle.getLong(com.google.android.exoplayer2.Timeline.Window.X, C.TIME_UNSET);
                long offsetMs = bundle.getLong(com.google.android.exoplayer2.Timeline.Window.Y, C.TIME_UNSET);
                boolean seekable = bundle.getBoolean(com.google.android.exoplayer2.Timeline.Window.Z, false);
                boolean dynamic = bundle.getBoolean(com.google.android.exoplayer2.Timeline.Window.a0, false);
                Bundle liveBundle = bundle.getBundle(com.google.android.exoplayer2.Timeline.Window.b0);
                MediaItem.LiveConfiguration liveConfiguration = liveBundle != null
                        ? (MediaItem.LiveConfiguration) MediaItem.LiveConfiguration.M.e(liveBundle) : null;
                boolean windowPlaceholder = bundle.getBoolean(com.google.android.exoplayer2.Timeline.Window.c0, false);
                long defaultPositionUs = bundle.getLong(com.google.android.exoplayer2.Timeline.Window.d0, 0L);
                long windowDurationUs = bundle.getLong(com.google.android.exoplayer2.Timeline.Window.e0, C.TIME_UNSET);
                int firstIndex = bundle.getInt(com.google.android.exoplayer2.Timeline.Window.f0, 0);
                int lastIndex = bundle.getInt(com.google.android.exoplayer2.Timeline.Window.g0, 0);
                long firstPositionUs = bundle.getLong(com.google.android.exoplayer2.Timeline.Window.h0, 0L);
                com.google.android.exoplayer2.Timeline.Window timelineWindow = new com.google.android.exoplayer2.Timeline.Window();
                timelineWindow.b(com.google.android.exoplayer2.Timeline.Window.T, mediaItem, null, startTimeMs, windowStartTimeMs, offsetMs, seekable, dynamic, liveConfiguration, defaultPositionUs, windowDurationUs, firstIndex, lastIndex, firstPositionUs);
                // The placeholder flag is not among b()'s arguments, so it is assigned to the
                // field afterwards.
                timelineWindow.M = windowPlaceholder;
                return timelineWindow;
            case 6:
                Bundleable.Creator groupReader = TrackGroupInfo.CREATOR;
                Bundle groupBundle = bundle.getBundle(NavHost.KEY_GROUP);
                // getClass() makes a missing group Bundle throw NullPointerException; the group's
                // length is needed below.
                groupBundle.getClass();
                TrackGroupInfo trackGroupInfo = (TrackGroupInfo) groupReader.e(groupBundle);
                int[] intArray = bundle.getIntArray(NavHost.KEY_LEVELS);
                int length = trackGroupInfo.length;
                // Missing level and selection arrays become zero-filled arrays sized to the group;
                // for example, a group of length 3 gives {0,0,0} and {false,false,false}.
                if (intArray == null) {
                    intArray = new int[length];
                }
                boolean[] booleanArray = bundle.getBooleanArray(NavHost.KEY_SELECTED);
                if (booleanArray == null) {
                    booleanArray = new boolean[length];
                }
                return new NavHost(trackGroupInfo, bundle.getBoolean(NavHost.KEY_ADAPTIVE, false), intArray, booleanArray);
            case 7:
                // Missing integers default to -1, and a missing HDR array stays null.
                return new VideoColorInfo(bundle.getInt(VideoColorInfo.KEY_SPACE, -1), bundle.getInt(VideoColorInfo.KEY_RANGE, -1), bundle.getInt(VideoColorInfo.KEY_TRANSFER, -1), bundle.getByteArray(VideoColorInfo.KEY_HDR_INFO));
            default:
                // Any kind other than 0 to 7 lands here; width, height and rotation default to 0
                // and the pixel ratio to 1.0f.
                return new VideoSize(bundle.getInt(VideoSize.B, 0), bundle.getInt(VideoSize.C, 0), bundle.getInt(VideoSize.D, 0), bundle.getFloat(VideoSize.E, 1.0f));
        }
    }

    @Override
    public final String invoke2(MediaProgress playBridge, long handle) {
        // Kind 14 asks the bridge for a snapshot, 15 for the public view, and every other kind for
        // the host view, all for the same handle.
        switch (this.kind) {
            case 14:
                return playBridge.snapshot(handle);
            case 15:
                return playBridge.publicView(handle);
            default:
                return playBridge.hostView(handle);
        }
    }

    /**
     * Frame processing errors are received and ignored.
     */
    @Override
    public final void onFrameProcessingError(VideoFrameProcessingException videoFrameProcessingException) {
    }

    /**
     * The monitor passed in is not read.
     */
    @Override
    public final void onResult(NetworkMonitor networkMonitor) {
    }

    /**
     * Always reports started; no state is consulted.
     */
    @Override
    public final boolean isStarted() {
        return true;
    }

    /**
     * Creates the title and message with empty text, then a row holding the primary and secondary
     * buttons, so the container's children are title, message and buttons, in that order. Each
     * button gets a kind 20 ListenerAdapter on the current theme. The returned CastSessionOwner
     * holds all five views plus a kind 21 adapter over the container.
     */
    public final CastSessionOwner createDialogView(Activity activity, String primaryText, String secondaryText) {
        Theme theme = Theme.current();
        LinearLayout layout = ReceiverUiUtils.createContainer(activity, 0, theme);
        TextView titleView = ReceiverUiUtils.createTitle(activity, "", 24, true, -591621);
        TextView messageView = ReceiverUiUtils.createMessage(activity, "", theme);
        layout.addView(titleView);
        layout.addView(messageView);
        ViewGroup buttonRow = ReceiverUiUtils.createButtonRow(activity);
        TextView primaryButton = ReceiverUiUtils.createButton(activity, primaryText, true, new ListenerAdapter(20, theme));
        TextView secondaryButton = ReceiverUiUtils.createButton(activity, secondaryText, false, new ListenerAdapter(20, theme));
        buttonRow.addView(primaryButton, ReceiverUiUtils.buttonLayoutParams(activity));
        buttonRow.addView(secondaryButton, ReceiverUiUtils.buttonLayoutParams(activity));
        layout.addView(buttonRow);
        return new CastSessionOwner(layout, primaryButton, secondaryButton, titleView, messageView, new ListenerAdapter(21, layout));
    }

    /**
     * Classes are looked up by name at call time, so a missing extension reaches the caller as
     * ClassNotFoundException; other reflection failures propagate through the declared exceptions.
     */
    public final Constructor loadExtractorConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        switch (this.kind) {
            case 17:
                // Kind 17 returns the FLAC constructor taking one int only when
                // FlacLibrary.isAvailable() returns Boolean.TRUE; a false or null result gives
                // null, which callers must handle.
                if (Boolean.TRUE.equals(Class.forName("com.google.android.exoplayer2.ext.flac.FlacLibrary").getMethod("isAvailable", new Class[0]).invoke(null, new Object[0]))) {
                    return Class.forName("com.google.android.exoplayer2.ext.flac.FlacExtractor").asSubclass(Extractor.class).getConstructor(Integer.TYPE);
                }
                return null;
            default:
                // Every other kind returns the MIDI extractor's no-argument constructor without an
                // availability check.
                return Class.forName("com.google.android.exoplayer2.decoder.midi.MidiExtractor").asSubclass(Extractor.class).getConstructor(new Class[0]);
        }
    }

    /** Nothing to release. */
    public final void release() {
    }

    @Override
    public final Extractor[] createExtractors() {
        // Kind 19 supplies no extractors; any other kind builds a new TsExtractor on each call, so
        // no two callers share one instance.
        switch (this.kind) {
            case 19:
                return new Extractor[0];
            default:
                return new Extractor[]{new TsExtractor()};
        }
    }
}
