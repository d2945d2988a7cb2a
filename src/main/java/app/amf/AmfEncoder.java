/*
 * Holds the state for building AMF output: a payload buffer sized by ByteConstants.PAYLOAD_PREFIX,
 * a four-byte size buffer, audio and video flags, tag type and pending length.
 */
package app.amf;

import app.castplayer.ByteConstants;
import app.castplayer.ByteHolder;

import app.output.PacketSink;

public final class AmfEncoder extends AmfCodec {

    public final ByteHolder payloadBuffer;

    public final ByteHolder sizeBuffer;

    public AmfEncoder(PacketSink source) {
        super(source);
        payloadBuffer = new ByteHolder(ByteConstants.PAYLOAD_PREFIX);
        sizeBuffer = new ByteHolder(4);
    }

    public boolean hasAudio;

    public boolean hasVideo;
    public int tagType;
    public int pendingLength;

}
