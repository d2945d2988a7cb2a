package com.pelvilia.receiver.airplay;

import java.util.concurrent.atomic.AtomicReference;

public final class ClockSampleHolder {
    // Either an AtomicReference of ClockSample2 or a ReferenceVideoDecoder, depending on the constructor used.
    public final Object sample;

    public ClockSampleHolder() {
        sample = new AtomicReference<>();
    }

    /**
     * Valid only with the no-argument constructor. A ReferenceVideoDecoder holder makes the cast throw.
     */
    @SuppressWarnings("unchecked")
    public void setSample(long remote, long local) {
        ((AtomicReference) sample).set(new ClockSample2(remote, local));
    }

    public ClockSample2 getSample() {
        return (ClockSample2) ((AtomicReference) sample).get();
    }

    public ClockSampleHolder(ReferenceVideoDecoder state) {
        sample = state;
    }
}
