/*
 * Adapts one of three MediaProgress calls to the BridgeOperation shape, so that
 * NativeSession.execute can run it against the live handle. The payload goes through unchanged as
 * the call's JSON argument.
 */
package com.pelvilia.receiver.screenruntime.play;

/**
 * Bridge call selected by kind: 0 = participant view, 1 = advance time, otherwise apply event.
 */
public final class BridgeCall implements BridgeOperation {

    public final int kind;
    public final String payload;

    public BridgeCall(String payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public String invoke2(MediaProgress mediaProgress, long l) {

        switch (kind) {
            case 0:
                return mediaProgress.participantView(l,payload);
            case 1:
                return mediaProgress.advanceTime(l, payload);
            default:
                return mediaProgress.applyEvent(l, payload);
        }
    }
}
