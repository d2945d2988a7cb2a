// Stand-in for androidx.webkit's boundary interface org.chromium.support_lib_boundary.ServiceWorkerControllerBoundaryInterface
// (androidx.webkit is not served by any registry here): only the members this project calls, written from its callers.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface ServiceWorkerControllerBoundaryInterface {
    InvocationHandler getServiceWorkerWebSettings();
}
