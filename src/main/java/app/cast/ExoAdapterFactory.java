/*
 * Builds the legacy Exo adapter for route type 3, creating a new LegacyExoPlayer on the owner's
 * application context on each createAdapter call.
 */
package app.cast;

import app.capability.PlayerAdapter;
import cast.route.AdapterProvider;
import com.pelvilia.receiver.player.exolegacy.LegacyExoPlayer;
import com.pelvilia.receiver.player.rtspnative.PlaybackListener;

/** Exo Legacy 适配器工厂 */
public final class ExoAdapterFactory implements AdapterProvider {

    public final ReceiverSettings source;
    public final CastReceiver owner;

    public ExoAdapterFactory(CastReceiver owner, ReceiverSettings source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public final int getRouteType() {
        // Route type 3 is the value PlaybackCallbacks labels as the Exo player.
        return 3;
    }

    @Override
    public final PlayerAdapter createAdapter() {
        LegacyExoPlayer player = new LegacyExoPlayer(owner.appContext);
        PlaybackListener streamOptions = source.streamOptions;
        return player;
    }
}
