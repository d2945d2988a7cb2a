/*
 * Forwards a session's release outcome into the proxy's finishRelease: null on success, the
 * throwable on error.
 */
package app.system;

import app.capability.ReleaseCallback2;

public final class ReleaseCallback implements ReleaseCallback2 {

    public final WebPageProxyPlayer owner;

    public ReleaseCallback(WebPageProxyPlayer owner) {
        this.owner = owner;
    }

     @Override
    public final void onError(Throwable throwable) {
        owner.finishRelease(throwable);
     }

     @Override
    public final void onReleased() {
        owner.finishRelease(null);
     }
}
