/*
 * Receiver of proxied calls that ExtractorsProxyHandler forwards by method name and arguments.
 */
package com.pelvilia.receiver.player.exolegacy;

public interface EventSink {
    void sendCall(String methodName, Object[] args);
    void postCall(String methodName, Object[] args);
    void logEvent(String name);
    void onStopped();
}
