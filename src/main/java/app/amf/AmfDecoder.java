package app.amf;

import com.google.android.exoplayer2.C;

import app.castplayer.ByteHolder;
import app.output.DiscardingPacketSink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class AmfDecoder extends AmfCodec {

    /**
     * Decoded duration, unset by default.
     */
    public long duration = C.TIME_UNSET;

    public long[] keyframeTimes = {};

    public long[] keyframePositions = {};

    public AmfDecoder() {
        super(new DiscardingPacketSink());
    }

    /**
     * The object marker indicates the tail end of an AMF object.
     */
    private static final int AMF_VALUE_TYPE_OBJECT_END_MARKER = 9;

    /**
     * Read a known AMF datatype
     *
     * @param type the AMF type of the value that follows in the buffer
     * @param data the data to read from
     */
    public static Serializable readValue(int type, ByteHolder data) {
        switch (type) {
            case 0x0A:
                return readStrictArray(data);
            case 0x03:
                return readObject(data);
            case 0x0:
                return Double.longBitsToDouble(data.readLong());
            case 0x01:
                return data.readByte() == 0x01;
            case 0x02:
                return readString(data);
            case 0x08:
                return readEcmaArray(data);
            case 0x0B:
                var dateValue = new Date((long) Double.longBitsToDouble(data.readLong()));
                data.skipBytes(2);
                return dateValue;
        }
        return null;
    }

    /**
     * Read an ECMA array, preceded by its entry count.
     *
     * @see #readObject(ByteHolder)
     */
    public static HashMap<String, Object> readEcmaArray(ByteHolder data) {
        var length = data.readInt();
        var metadata = new HashMap<String, Object>();
        for (var i = 0; i < length; i++) {
            var name = readString(data);
            var type = data.readByte();
            var value = readValue(type, data);
            if (value != null) {
                metadata.put(name, value);
            }
        }
        return metadata;
    }

    private static ArrayList<Serializable> readStrictArray(ByteHolder data) {
        int count = data.readInt();
        ArrayList<Serializable> value = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int elementType = data.readByte();
            Serializable element = readValue(elementType, data);
            if (element != null) {
                value.add(element);
            }
        }
        return value;
    }

    /**
     * Read a basic object, these are terminated by a specific tag so we must use a loop.
     */
    private static HashMap<String, Object> readObject(ByteHolder data) {
        var objectData = new HashMap<String, Object>();
        while (true) {
            var name = readString(data);
            var type = data.readByte();
            if (type == AMF_VALUE_TYPE_OBJECT_END_MARKER) {
                break;
            }
            var value = readValue(type, data);
            if (value != null) {
                objectData.put(name, value);
            }
        }
        return objectData;
    }

    /**
     * Read a string, preceded by its length.
     */
    public static String readString(ByteHolder data) {
        var length = data.readShort();
        var dataPosition = data.position;
        data.skipBytes(length);
        return new String(data.data, dataPosition, length);
    }
}
