package app.webfeature;

import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

/** The framework's service-worker calls of API 24 on. */
public final class ServiceWorkerBridge {

    private ServiceWorkerBridge() {
    }

    public static ServiceWorkerController currentController() {
        return ServiceWorkerController.getInstance();
    }

    public static ServiceWorkerWebSettings settingsOf(ServiceWorkerController controller) {
        return controller.getServiceWorkerWebSettings();
    }
}
