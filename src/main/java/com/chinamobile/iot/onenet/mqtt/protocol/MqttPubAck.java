package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * Holds the 2-byte message ID the server echoes back for a QoS 1 publish.
 */
public class MqttPubAck extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x02;   // PUBACK报文的可变包头只有2字节的消息ID

    /**
     * 消息ID
     */
    private int msgID;

    /**
     * 构造方法
     */
    public MqttPubAck()
    {
        super(Type.PUBACK);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttPubAck(MqttHeader mqttHeader)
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
        throw new UnsupportedOperationException("PUBACK无需编码，作为客户端不完成编码过程");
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
        // Offsets assume a 2-byte fixed header, which a remaining length of 2 gives. Masking with
        // 0xFF stops bytes of 0x80 or more from reading negative: 0x12, 0x34 gives 0x12*256+0x34 =
        // 4660.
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

    /**
     * 设置消息ID
     *
     * @param msgID 消息ID
     */
    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }
}
