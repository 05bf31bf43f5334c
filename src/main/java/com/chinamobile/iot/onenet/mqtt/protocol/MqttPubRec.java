package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * First reply in a QoS 2 publish exchange. Only its 2-byte message ID is kept.
 */
public class MqttPubRec extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x02;   // PUBREC报文的可变包头只有2字节的消息ID

    /**
     * 消息ID
     */
    private int msgID;

    /**
     * 构造方法
     */
    public MqttPubRec()
    {
        super(Type.PUBREC);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttPubRec(MqttHeader mqttHeader)
    {
        super(mqttHeader);
    }

    /**
     * 将自身编码成数组
     *
     * @return byte[] 返回编码后的数组
     * @throws IOException 异常
     */
    @Override
    public byte[] encode() throws IOException
    {
        // Encoding throws because the client only receives this packet.
        throw new UnsupportedOperationException("PUBREC无需编码，作为客户端不完成编码过程");
    }

    /**
     * 将一个byte[]解码成mqttmsg
     *
     * @param data 需要解码的byte[]
     * @param remainingLength  消息包数据段的长度
     * @return MqttMessage 返回结果
     * @throws IOException 异常
     */
    @Override
    public MqttMessage decode(byte[] data, int remainingLength) throws IOException
    {
        // Big-endian and unsigned via the masks, so 0x01 0x00 reads as 256. The offsets assume the
        // 2-byte fixed header that a remaining length of 2 implies.
        msgID = (data[2] & 0xFF) * 256 + (data[3] & 0xFF);
        return this;
    }

    /**
     * 获取消息剩余长度
     *
     * @return int MQTT消息剩余的长度
     */
    @Override
    public int remainingLength()
    {
        return REMAINING_LENGTH;
    }

    /**
     * 获取消息ID
     *
     * @return int 消息ID
     */
    public int getMsgID() {
        return msgID;
    }
}
