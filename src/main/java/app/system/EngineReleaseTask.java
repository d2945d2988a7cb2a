/*
 * Runs one of two actions against the proxy's current engine. Mode 0 releases it and routes the
 * result into finishRelease. Mode 1, or any other value, stops it. A null engine is treated as
 * already released.
 */
package app.system;

public final class EngineReleaseTask implements Runnable {
    public final int mode;
    public final WebPageProxyPlayer owner;

    public EngineReleaseTask(WebPageProxyPlayer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

     @Override
    public final void run() {
         switch (mode) {
             case 0: {
                 WebPageProxyPlayer proxy = owner;
                 WebPageSession target = proxy.engine;
                 if (target == null) proxy.finishRelease(null);
                 else {
                     try {
                         // The session reports back through ReleaseCallback. If setting the
                         // callback throws right away, the catch completes the release with that
                         // error instead.
                         target.setReleaseCallback(new ReleaseCallback(proxy));
                     } catch (RuntimeException releaseFailure) {
                         proxy.finishRelease(releaseFailure);
                     }
                 }
                 return;
             }
             case 1:
             default: {
                 WebPageSession target = owner.engine;
                 if (target != null) target.stop();
                 return;
             }
         }
     }
}
