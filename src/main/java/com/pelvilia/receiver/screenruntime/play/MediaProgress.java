/*
 * Operations on a native play runtime instance: create or restore returns a long handle that the
 * other calls take, and state crosses as JSON strings.
 */
package com.pelvilia.receiver.screenruntime.play;

public interface MediaProgress {
    String advanceTime(long handle, String instantJson);

    String applyEvent(long handle, String inputJson);

    long create(String requestJson);

    void destroy(long handle);

    String hostView(long handle);

    String participantView(long handle, String participantIdJson);

    String publicView(long handle);

    long restore(String snapshotJson);

    String snapshot(long handle);

    void terminate(long handle);
}
