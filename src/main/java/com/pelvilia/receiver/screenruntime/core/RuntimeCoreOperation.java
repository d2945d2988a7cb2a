/*
 * One native call on a live handle; AndroidRuntimeCoreClient.invoke supplies the handle and
 * rejects empty results.
 */
package com.pelvilia.receiver.screenruntime.core;

public interface RuntimeCoreOperation {
    String execute(long handle);
}
