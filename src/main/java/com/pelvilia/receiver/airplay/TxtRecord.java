/*
 * Carries a name and a value as byte arrays with explicit lengths, which MdnsStepper.step passes
 * on to native code.
 */
package com.pelvilia.receiver.airplay;

public final class TxtRecord {
    public final byte[] nameBytes;
    public final int nameLength;
    public final byte[] valueBytes;
    public final int valueLength;
    public TxtRecord(byte[] nameBytes, int nameLength, byte[] valueBytes, int valueLength) {
        this.nameBytes = nameBytes; this.nameLength = nameLength;
        this.valueBytes = valueBytes; this.valueLength = valueLength;
    }

    /**
     * Unlike the first constructor, this one copies both arrays, and its two ints are the lengths.
     */
    public TxtRecord(int t,int ttl,byte[] n,byte[] r){nameLength=t;valueLength=ttl;nameBytes=n.clone();valueBytes=r.clone();}
}
