// Stand-in for androidx.webkit's boundary interface org.chromium.support_lib_boundary.StaticsBoundaryInterface
// (androidx.webkit is not served by any registry here). The project only obtains it (CastReceiverSupport.getStatics)
// and calls none of its members, so none are declared.
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
}
