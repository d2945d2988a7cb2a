package app.amf;

import app.output.PacketSink;

/** Base class holding the packet sink shared by the AMF codecs. */

public abstract class AmfCodec {
    public final PacketSink source;

    public AmfCodec(PacketSink source) {
        this.source = source;
    }
}
