// Stand-in for androidx.webkit's boundary interface org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
// (androidx.webkit is not served by any registry here). The project only obtains it
// (CastReceiverSupport.getWebkitToCompatConverter) and calls none of its members, so none are declared.
package org.chromium.support_lib_boundary;

public interface WebkitToCompatConverterBoundaryInterface {
}
