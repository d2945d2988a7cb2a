/*
 * Runs one owner-related native call on a controller-authority handle, chosen by kind: 0
 * registers, 1 redeems and 2 resumes an owner, and any other value removes a session. The payload
 * is passed through unchanged as the request JSON and must be non-blank. When run through
 * ControllerAuthorityClient's invoke methods, those methods supply the handle under the lock and
 * reject empty responses.
 */
package com.pelvilia.receiver.screenruntime.controllerauthority;

import controller.ControllerAuthorityNativeApi;
import controller.ControllerStateOperation;

public final class ControllerOwnerOperation implements ControllerStateOperation {
    public final int kind;
    public final ControllerAuthorityClient owner;
    public final String payload;

    public ControllerOwnerOperation(
        ControllerAuthorityClient owner,
        String payload,
        int kind
    ) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final String execute(long handle) {
        // Unknown kinds, negatives included, fall through to removeSession.
        switch (kind) {
            case 0: {
                ControllerAuthorityNativeApi bridge = owner.bridge;
                // Validation happens at execution time, so a blank payload fails inside the
                // client's lock and before any native call.
                ControllerAuthorityClient.requireRequest(payload);
                return ((JniRuntimeControllerAuthorityBridge) bridge).registerOwner(handle, payload);
            }
            case 1: {
                ControllerAuthorityNativeApi bridge = owner.bridge;
                ControllerAuthorityClient.requireRequest(payload);
                return ((JniRuntimeControllerAuthorityBridge) bridge).redeemOwner(handle, payload);
            }
            case 2: {
                ControllerAuthorityNativeApi bridge = owner.bridge;
                ControllerAuthorityClient.requireRequest(payload);
                return ((JniRuntimeControllerAuthorityBridge) bridge).resumeOwner(handle, payload);
            }
            default: {
                ControllerAuthorityNativeApi bridge = owner.bridge;
                ControllerAuthorityClient.requireRequest(payload);
                return ((JniRuntimeControllerAuthorityBridge) bridge).removeSession(handle, payload);
            }
        }
    }
}
