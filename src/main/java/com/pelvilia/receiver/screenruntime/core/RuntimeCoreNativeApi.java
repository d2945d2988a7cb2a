/*
 * Marker type for the native bridge; it declares no methods, so callers cast to
 * JniRuntimeCoreBridge.
 */
package com.pelvilia.receiver.screenruntime.core;

public interface RuntimeCoreNativeApi {
}
