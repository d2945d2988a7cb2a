package app.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.castplayer.ByteHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The FLV script tag's AMF0 metadata: an ECMA array with a number, a boolean and a nested object. */
public class AmfDecoderTest {

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    @Test
    public void readsOnMetaDataEcmaArrayWithNestedObjectAndStrictArray() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(3);
        writeString(out, "duration");
        out.writeByte(0x00);
        out.writeLong(Double.doubleToLongBits(12.5));
        writeString(out, "stereo");
        out.writeByte(0x01);
        out.writeByte(0x01);
        writeString(out, "keyframes");
        out.writeByte(0x03);
        writeString(out, "times");
        out.writeByte(0x0A);
        out.writeInt(2);
        out.writeByte(0x00);
        out.writeLong(Double.doubleToLongBits(0.0));
        out.writeByte(0x00);
        out.writeLong(Double.doubleToLongBits(2.0));
        writeString(out, "");
        out.writeByte(0x09);

        HashMap<String, Object> metadata = AmfDecoder.readEcmaArray(new ByteHolder(bytes.toByteArray()));

        assertEquals(12.5, (Double) metadata.get("duration"), 0.0);
        assertTrue((Boolean) metadata.get("stereo"));
        List<?> times = (List<?>) ((Map<?, ?>) metadata.get("keyframes")).get("times");
        assertEquals(2, times.size());
        assertEquals(2.0, (Double) times.get(1), 0.0);
    }
}
