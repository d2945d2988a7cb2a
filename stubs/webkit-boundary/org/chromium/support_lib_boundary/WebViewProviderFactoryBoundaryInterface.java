// Stand-in for androidx.webkit's boundary interface org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
// (androidx.webkit is not served by any registry here): only the members this project calls, written from its callers.
// The WebView provider hands its objects over as InvocationHandlers that callers wrap in proxies of the boundary interfaces.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    String[] getSupportedFeatures();

    InvocationHandler getServiceWorkerController();

    InvocationHandler getStatics();

    InvocationHandler getWebkitToCompatConverter();
}
