package g;

import org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Stand-in for the WebView support library's provider-factory interface (not served by a
 * registry), under the name its one implementer, CastReceiverSupport, gives it. Called members
 * only: the supported feature list and the three boundary objects.
 */
public interface q_2 {
    String[] a();

    ServiceWorkerControllerBoundaryInterface getServiceWorkerController();

    StaticsBoundaryInterface getStatics();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}
