package androidx.webkit.internal;

import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Stand-in for the WebView support library's provider-factory interface (not served by a
 * registry), implemented by CastReceiverSupport. Called members only: the supported feature
 * list and the three boundary objects.
 */
public interface WebViewProviderFactory {
    String[] getWebViewFeatures();

    ServiceWorkerControllerBoundaryInterface getServiceWorkerController();

    StaticsBoundaryInterface getStatics();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}
