/*
 * Pins the byte layout of the Pomelo codecs. A package is a type byte followed by the body length.
 * A message is a flag byte, a varint id, a length-prefixed route and then the body. The protobuf
 * codec, loaded from a JSON description of one route, encodes and decodes bodies with scalar,
 * signed, string, repeated and nested fields.
 */
package com.eldatec.libs.pomelo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldatec.libs.pomelo.protobuf.Protobuf;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.eldatec.libs.pomelo.protocol.PomeloPackage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wire formats: packages, messages and protobuf bodies, byte for byte. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtobufTest {

    @Test
    public void packageAndMessageLayout() throws Exception {
        // A heartbeat package is type 3 followed by three length bytes, all zero for the null
        // body.
        assertArrayEquals(new byte[]{3, 0, 0, 0}, PomeloPackage.encode(PomeloPackage.Type.HEARTBEAT, null));
        byte[] msg = PomeloMessage.encode(300, PomeloMessage.TYPE_REQUEST, 0, "a.b", new byte[]{'{', '}'});
        // flag 0, id 300 as varint (0xAC 0x02), route length 3, "a.b", body
        assertArrayEquals(new byte[]{0, (byte) 0xAC, 0x02, 3, 'a', '.', 'b', '{', '}'}, msg);
        PomeloMessage back = PomeloMessage.decode(msg);
        assertEquals(300, back.getId());
        assertEquals("a.b", back.getRoute());

        byte[] pkg = PomeloPackage.encode(PomeloPackage.Type.DATA, msg);
        // DATA is type 4, and the 9-byte message fits in the last length byte, so pkg[3] equals
        // its length.
        assertEquals(4, pkg[0]);
        assertEquals(msg.length, pkg[3]);
        assertArrayEquals(msg, PomeloPackage.decode(pkg).getBody());
    }

    @Test
    public void protobufBodiesRoundTrip() throws Exception {
        JSONObject protos = new JSONObject("{\"area.move\":{"
                + "\"required uInt32 x\":1,\"optional sInt32 dy\":2,\"optional string name\":3,"
                + "\"repeated uInt32 path\":4,\"repeated Item items\":5,"
                + "\"message Item\":{\"required string id\":1,\"optional double weight\":2}}}");
        Protobuf codec = new Protobuf();
        // The same description is passed as both arguments.
        codec.load(protos, protos);
        assertTrue(codec.canEncode("area.move"));
        // Only routes in the loaded description can be encoded.
        assertFalse(codec.canEncode("chat.send"));

        // x is field 1 with varint wire type, so the tag is (1<<3)|0 = 0x08; 150 as a varint is
        // 0x96 0x01.
        assertArrayEquals(new byte[]{0x08, (byte) 0x96, 0x01}, codec.encode("area.move", "{\"x\":150}"));
        // dy is sInt32, so it is zigzag-encoded and -2 becomes 3; field 2 gives the tag (2<<3)|0 =
        // 0x10.
        assertArrayEquals(new byte[]{0x10, 0x03}, codec.encode("area.move", "{\"dy\":-2}"));

        // Covers every kind of field in one body; the second item leaves out the optional weight.
        String json = "{\"x\":7,\"dy\":-5,\"name\":\"Ana\",\"path\":[1,2,300],\"items\":[{\"id\":\"a\",\"weight\":1.5},{\"id\":\"b\"}]}";
        JSONObject back = new JSONObject(codec.decode("area.move", codec.encode("area.move", json)));
        assertEquals(7, back.getInt("x"));
        assertEquals(-5, back.getInt("dy"));
        assertEquals("Ana", back.getString("name"));
        assertEquals(300, back.getJSONArray("path").getInt(2));
        assertEquals(1.5, back.getJSONArray("items").getJSONObject(0).getDouble("weight"), 0.0);
        assertEquals("b", back.getJSONArray("items").getJSONObject(1).getString("id"));
    }
}
