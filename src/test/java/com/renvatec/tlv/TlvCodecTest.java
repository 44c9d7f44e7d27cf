/*
 * Checks that signals encoded by the three TLV managers (TlvManager, TlvManagerV1 and
 * TlvManagerVL) decode back to equal objects. Each test first registers its message classes with
 * addTypeMetaCache on the manager's singleton, then encodes and decodes. Both sides are compared
 * as JSON text, so no equals method on the signal classes is relied on.
 */
package com.renvatec.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;
import com.quadatra.voice.lib.tlv.protocolv1.init.GetModelParamResp;
import com.quadatra.voice.lib.tlv.protocolv1.init.Param;
import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.vl.TlvManagerVL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TlvCodecTest {

    /**
     * Equal JSON means equal serialized fields, not the same object.
     */
    private static String json(Object o) {
        return DataJsonTranslation.objectToJson(o);
    }

    @Test
    public void v2SignalRoundTrips() {
        TlvManager.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
        SendMessageReq req = MessageBuilder.builderSendMessageReq();
        req.setUserId("u1");
        req.setMsgType((byte) 0);
        // The -2 puts a negative byte in the body, so sign handling of raw bytes is covered.
        req.setMsgBody(new byte[]{1, -2, 3});
        req.setSampleRate(16000);
        req.setVoiceEncodeType((byte) 1);
        // This is above the int range (about 2.1e9), so a field cut to 32 bits would fail the
        // comparison.
        req.setTimestemp(1234567890123L);
        // The non-ASCII character makes the text's byte length differ from its character count
        // under UTF-8.
        req.setTextMsg("hé");
        byte[] bytes = TlvManager.getInstance().encodeData(req);
        assertEquals(json(req), json(TlvManager.getInstance().decode(bytes)));
    }

    @Test
    public void v1SignalsRoundTripOverTcpAndHttp() {
        TlvManagerV1 tlv = TlvManagerV1.getInstance();
        tlv.addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
        GetTroopsListResp list = new GetTroopsListResp();
        list.setHeader(tlv.buildHeader(32, 46080));
        list.setResult(0);
        list.setThirdUsers(Arrays.asList("{\"uid\":\"a\"}", "{\"uid\":\"b\"}"));
        byte[] bytes = tlv.encodeData(list);
        assertEquals(json(list), json(tlv.decode(bytes)));
        // Dropping the last byte must make decode return null, not throw or give a partial object.
        assertNull(tlv.decode(Arrays.copyOf(bytes, bytes.length - 1)));

        GetModelParamResp model = new GetModelParamResp();
        model.setMsg("ok");
        model.setParams(Arrays.asList(param("aec", "1"), param("agc", "0")));
        // No header is set on the model; the two header values are passed to decode as arguments,
        // beside the body bytes from encodeTlvSignalBody.
        assertEquals(json(model), json(tlv.decode(45824, 20, tlv.encodeTlvSignalBody(model))));
    }

    private static Param param(String name, String value) {
        Param p = new Param();
        p.setName(name);
        p.setValue(value);
        return p;
    }

    @Test
    public void vlSignalRoundTrips() {
        TlvManagerVL tlv = TlvManagerVL.getInstance();
        // User is registered along with Room because Room holds User values in both a single field
        // and a list.
        tlv.addTypeMetaCache(Arrays.<Class>asList(Room.class, User.class));
        Room room = new Room();
        room.name = "r";
        room.owner = user(1L);
        room.users = Arrays.asList(user(2L), user(3L));
        room.setHeader(tlv.buildHeader(room));
        byte[] bytes = tlv.encodeData(room);
        assertEquals(json(room), json(tlv.decode(bytes)));
    }

    private static User user(Long id) {
        User u = new User();
        u.id = id;
        // The avatar is the low byte of the id, so each user carries different bytes (2 and 3 for
        // the listed users).
        u.avatar = new byte[]{id.byteValue()};
        return u;
    }

    /**
     * Room covers a string, a nested object and a list of nested objects, under tags 1 to 3 of its
     * body.
     */
    @TlvMsg(msgCode = 7)
    public static class Room extends com.renvatec.tlv.vl.TlvSignal {
        @TlvBodyField(tag = 1) String name;
        @TlvBodyField(tag = 2) User owner;
        @TlvBodyField(tag = 3) List<User> users;
    }

    public static class User extends com.renvatec.tlv.vl.TlvSignal {
        @TlvBodyField(tag = 1) Long id;
        @TlvBodyField(tag = 2) byte[] avatar;
    }
}
