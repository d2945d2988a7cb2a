package app.webfeature;

import java.lang.reflect.InvocationHandler;

/** Service-worker web settings that the WebView APK hands out through the support library. */
public final class ServiceWorkerSettingsAdapter {

    /** The APK's settings object. */
    public final InvocationHandler boundary;

    public ServiceWorkerSettingsAdapter(InvocationHandler boundary) {
        this.boundary = boundary;
    }
}
