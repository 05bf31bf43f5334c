/*
 * Checks packet framing byte by byte against literal arrays. It covers CONNECT flag packing, each
 * outgoing packet type and the decoding of incoming packets through MqttMessage.unPacket. It also
 * covers a remaining length that needs two bytes, rejection of inconsistent PUBLISH lengths, and
 * that each message keeps its own fixed header. No network is used, and every expected array is
 * written out so the layout can be read directly.
 */
package com.chinamobile.iot.onenet.mqtt.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

/**
 * 报文组帧与解包
 */
public class MqttCodecTest {

    /**
     * Casts each int to a byte so values such as 0xC2 and 0xCD can be written as unsigned
     * literals.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void connectFramesMqtt311WithFlagsFromSetters() throws IOException {
        MqttConnect connect = new MqttConnect();
        connect.setHasUsername(true);
        connect.setHasPassword(true);
        connect.setWillQoS(QoS.AT_MOST_ONCE);
        connect.setCleanSession(true);
        connect.setKeepAlive(300);
        connect.setClientId("c1");
        connect.setUsername("u");
        connect.setPassword("p");
        // 0x10 is CONNECT. The remaining length is 20 = 10 header bytes + 4 for "c1" + 3 for "u" +
        // 3 for "p". 0xC2 holds username, password and clean session, and 0x01, 0x2C is 300.
        assertArrayEquals(bytes(0x10, 20, 0, 4, 'M', 'Q', 'T', 'T', 4, 0xC2, 0x01, 0x2C,
                0, 2, 'c', '1', 0, 1, 'u', 0, 1, 'p'), connect.getPacket());

        MqttConnect will = new MqttConnect();
        will.setWillRetain(true);
        will.setWillQoS(QoS.AT_LEAST_ONCE);
        will.setWill(true);
        will.setReserved(true);
        will.setKeepAlive(30);
        will.setClientId("c");
        // Remaining length 13 = 10 + 3 for "c". 0x2D = will retain 0x20 + QoS 1 0x08 + will 0x04 +
        // reserved 0x01. No username or password follow because their flags are off.
        assertArrayEquals(bytes(0x10, 13, 0, 4, 'M', 'Q', 'T', 'T', 4, 0x2D, 0, 30, 0, 1, 'c'),
                will.getPacket());
    }

    @Test
    public void sentPacketsFrameExactly() throws IOException {
        // QoS 0 publish: 0x30, then length 7 = 5 for "a/b" with its prefix + 2 data bytes, with no
        // message ID.
        assertArrayEquals(bytes(0x30, 7, 0, 3, 'a', '/', 'b', 1, 2),
                new MqttPublish("a/b", bytes(1, 2)).getPacket());
        assertArrayEquals(bytes(0x32, 10, 0, 1, 't', 0, 1, 1, 0, 2, 'h', 'i'),
                new MqttPublish("t", 1, "hi".getBytes(), QoS.AT_LEAST_ONCE).getPacket());

        MqttPubRel pubRel = new MqttPubRel();
        pubRel.getMqttHeader().setQos(QoS.AT_LEAST_ONCE);
        // Setting QoS 1 on the PUBREL header gives 0x62, followed by message ID 1.
        assertArrayEquals(bytes(0x62, 2, 0, 1), pubRel.getPacket());
        assertArrayEquals(bytes(0x82, 6, 0, 1, 0, 1, 't', 1),
                new MqttSubscribe("t", QoS.AT_LEAST_ONCE).getPacket());
        assertArrayEquals(bytes(0xA2, 5, 0, 1, 0, 1, 't'), new MqttUnSubscribe("t").getPacket());
        // Packets with no body encode as just the type byte and a zero length: 0xC0 for PINGREQ
        // and 0xE0 for DISCONNECT.
        assertArrayEquals(bytes(0xC0, 0), new MqttPingReq().getPacket());
        assertArrayEquals(bytes(0xE0, 0), new MqttDisconn().getPacket());
    }

    @Test
    public void receivedPacketsDecodeIntoFields() throws IOException {
        // The CONNACK body is session present 1, then return code 4.
        MqttConnAck connAck = (MqttConnAck) MqttMessage.unPacket(bytes(0x20, 2, 1, 4));
        assertEquals(1, connAck.getSessionPresent());
        assertEquals(MqttConnAck.ConnectionAck.ERROR_USERNAME_OR_PASSWORD.val, connAck.getConnectionAck());

        MqttPublish qos0 = (MqttPublish) MqttMessage.unPacket(bytes(0x30, 7, 0, 3, 'a', '/', 'b', 1, 2));
        assertEquals("a/b", qos0.getTopicName());
        assertArrayEquals(bytes(1, 2), qos0.getData());

        // At QoS 1 the two bytes after the topic, 0x12 0x34, are read as the message ID, and only
        // the bytes after them are data.
        MqttPublish qos1 = (MqttPublish) MqttMessage.unPacket(bytes(0x32, 9, 0, 3, 'a', '/', 'b', 0x12, 0x34, 1, 2));
        assertEquals(QoS.AT_LEAST_ONCE, qos1.getMqttHeader().getQos());
        assertEquals(0x1234, qos1.getMsgID());
        assertArrayEquals(bytes(1, 2), qos1.getData());

        assertEquals(0x1234, ((MqttPubAck) MqttMessage.unPacket(bytes(0x40, 2, 0x12, 0x34))).getMsgID());
        assertTrue(MqttMessage.unPacket(bytes(0x50, 2, 0, 1)) instanceof MqttPubRec);
        assertTrue(MqttMessage.unPacket(bytes(0x70, 2, 0, 1)) instanceof MqttPubComp);

        // The SUBACK return code 0x80 is kept as it is, not mapped to a QoS.
        MqttSubAck subAck = (MqttSubAck) MqttMessage.unPacket(bytes(0x90, 3, 0, 5, 0x80));
        assertEquals(5, subAck.getMsgID());
        assertEquals(0x80, subAck.getRetcode());

        assertEquals(6, ((MqttUnSubAck) MqttMessage.unPacket(bytes(0xB0, 2, 0, 6))).getMsgID());
        // A PINGRESP has remaining length 0 and no body.
        assertTrue(MqttMessage.unPacket(bytes(0xD0, 0)) instanceof MqttPingResp);
    }

    @Test
    public void longPublishUsesTwoLengthBytesBothWays() throws IOException {
        byte[] data = new byte[200];
        data[199] = 9;
        MqttPublish sent = new MqttPublish("t", data, QoS.AT_LEAST_ONCE);
        byte[] packet = sent.getPacket();
        // 剩余长度 3 + 2 + 200 = 205 = 0xCD 0x01
        assertArrayEquals(bytes(0x32, 0xCD, 0x01), Arrays.copyOf(packet, 3));

        // Decoding the same bytes must read both length bytes and recover ID 1 and all 200 data
        // bytes. The 9 in the last byte detects a copy that stops short.
        MqttPublish received = (MqttPublish) MqttMessage.unPacket(packet);
        assertEquals("t", received.getTopicName());
        assertEquals(1, received.getMsgID());
        assertArrayEquals(data, received.getData());
    }

    @Test
    public void unknownTypeGivesNullAndBadPublishLengthsThrow() throws IOException {
        // PUBREL (0x62) passes the header checks, but unPacket returns null for it rather than
        // throwing.
        assertNull(MqttMessage.unPacket(bytes(0x62, 2, 0, 1)));

        // 主题名长度超出报文
        assertThrows(IOException.class, () -> MqttMessage.unPacket(bytes(0x30, 5, 0, 9, 'a', 'b', 'c')));
        // 剩余长度不够容纳主题名
        assertThrows(IOException.class, () -> MqttMessage.unPacket(bytes(0x30, 2, 0, 3, 'a', 'b', 'c')));
    }

    @Test
    public void eachMessageKeepsItsOwnHeader() throws IOException {
        MqttPublish publish = new MqttPublish("t", bytes(1), QoS.AT_LEAST_ONCE);
        // Creating a PINGREQ and decoding a PINGRESP after the publish must leave its header
        // unchanged. It must still report PUBLISH and encode 0x32.
        new MqttPingReq();
        MqttMessage.unPacket(bytes(0xD0, 0));
        assertEquals(Type.PUBLISH, publish.getMqttHeader().getType());
        assertEquals(0x32, publish.getPacket()[0]);
    }
}
