package com.jalrobex.labi.cast.receiver.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part (registered in robolectric.properties, for the launcher and the tests): the system WebView's
 * service-worker settings, which Robolectric lacks. They hold what is set.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static final boolean[] flags = new boolean[3];

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return new ServiceWorkerWebSettings() {
                    @Override public void setCacheMode(int mode) { }
                    @Override public int getCacheMode() { return 0; }
                    @Override public void setAllowContentAccess(boolean allow) { flags[0] = allow; }
                    @Override public boolean getAllowContentAccess() { return flags[0]; }
                    @Override public void setAllowFileAccess(boolean allow) { flags[1] = allow; }
                    @Override public boolean getAllowFileAccess() { return flags[1]; }
                    @Override public void setBlockNetworkLoads(boolean block) { flags[2] = block; }
                    @Override public boolean getBlockNetworkLoads() { return flags[2]; }
                };
            }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }
}
