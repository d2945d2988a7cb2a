/*
 * Mutable set of inputs for CastStateMapper.resolveAvailability. The copy constructor fills a
 * missing session, settings, event or state with defaults, while the no-argument constructor
 * leaves references null and only sets networkAvailable.
 */
package app.cache.net;

import app.cast.IdSequence;
import app.cast.StatusSnapshot;

/** Mutable inputs from which the receiver's availability is resolved. */
public final class SessionInput {
    public IdSequence session;
    public StatusSnapshot mediaInfo;
    public boolean launchRequested;
    public boolean autoLaunchAllowed;
    public boolean overlayAllowed;
    public boolean networkAvailable;
    public boolean alreadyConnected;
    public SessionConfig settings;
    public ReceiverState playerInfo;
    public SessionStats sessionEvent;
    public SessionState sessionState;

    /**
     * Shallow copy: settings, mediaInfo and playerInfo keep the same objects, and mediaInfo and
     * playerInfo may stay null.
     */
    public SessionInput(SessionInput upstream) {
        this.session = upstream.session == null ? IdSequence.create() : upstream.session;
        this.mediaInfo = upstream.mediaInfo;
        this.launchRequested = upstream.launchRequested;
        this.autoLaunchAllowed = upstream.autoLaunchAllowed;
        this.overlayAllowed = upstream.overlayAllowed;
        this.networkAvailable = upstream.networkAvailable;
        this.alreadyConnected = upstream.alreadyConnected;
        SessionConfig settings = upstream.settings;
        // Missing settings become a config with autoStart false, which makes resolveAvailability
        // report that the app must be opened.
        if (settings == null) {
            SessionConfig defaults = new SessionConfig();
            defaults.autoStart = false;
            settings = new SessionConfig(defaults);
        }
        this.settings = settings;
        this.playerInfo = upstream.playerInfo;
        this.sessionEvent = upstream.sessionEvent == null ? SessionStats.EMPTY : upstream.sessionEvent;
        this.sessionState = upstream.sessionState == null ? SessionState.EMPTY : upstream.sessionState;
    }

    /**
     * settings stays null here, so this object must be given settings, or passed through the copy
     * constructor, before resolveAvailability reads it.
     */
    public SessionInput() {
        this.networkAvailable = true;
    }
}
