/*
 * Runs one Access Link registry command on the handle it is given, choosing the bridge call by
 * opcode: 0 creates a link, 1 revokes one, 2 exchanges, and any other value resumes. Every branch
 * first rejects null or blank requestJson with IllegalArgumentException, before touching the
 * bridge.
 */
package com.pelvilia.receiver.screenruntime.accesslink;

import state.RequestFormatter;

public final class CommandRequest
        implements RequestFormatter {
    public final int opcode;
    public final AccessLinkClient client;
    public final String requestJson;

    public CommandRequest(
        AccessLinkClient client,
        String requestJson,
        int opcode
    ) {
        this.opcode = opcode;
        this.client = client;
        this.requestJson = requestJson;
    }

    @Override
    public String format(long handle) {
        switch (opcode) {
            case 0:
                AccessLinkClient.requireNonEmpty(requestJson);
                return client.bridge.createLink(
                    handle,
                    requestJson
                );

            case 1:
                AccessLinkClient.requireNonEmpty(requestJson);
                return client.bridge.revokeLink(
                    handle,
                    requestJson
                );

            case 2:
                AccessLinkClient.requireNonEmpty(requestJson);
                return client.bridge.exchange(
                    handle,
                    requestJson
                );

            default:
                AccessLinkClient.requireNonEmpty(requestJson);
                return client.bridge.resume(handle, requestJson);
        }
    }
}
