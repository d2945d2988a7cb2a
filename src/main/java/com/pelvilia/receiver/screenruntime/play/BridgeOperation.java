/*
 * A single call on a MediaProgress, given the native handle to use.
 */
package com.pelvilia.receiver.screenruntime.play;

public interface BridgeOperation {
    String invoke2(MediaProgress mediaProgress,long l);
}
