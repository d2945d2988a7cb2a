/*
 * Creates the player adapter for one route, chosen by kind. Kind 0 reports route type 1 and
 * delegates to the owner's browser setting. Any other kind reports route type 5 and builds a
 * SystemPlayer on the owner's application context.
 */
package app.cast;

import app.capability.PlayerAdapter;
import app.task2.SystemPlayer;
import cast.route.AdapterProvider;

/** 播放器适配器工厂：按类型创建底层播放器 */
public final class AdapterFactory implements AdapterProvider {
    public final int kind;
    public final CastReceiver owner;

    public AdapterFactory(CastReceiver owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override public final int getRouteType() { return kind == 0 ? 1 : 5; }
    @Override public final PlayerAdapter createAdapter() {
        if (kind == 0) return owner.browserSetting.createAdapter();
        return new SystemPlayer(owner.appContext);
    }
}
