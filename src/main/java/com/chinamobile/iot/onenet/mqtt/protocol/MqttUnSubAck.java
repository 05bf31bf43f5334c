package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * Server confirmation of an unsubscribe. Only the 2-byte message ID is kept.
 */
public class MqttUnSubAck extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x02;   // UNSUBACK报文的可变包头只有2字节的消息ID

    /**
     * 消息ID
     */
    private int msgID;


    /**
     * 构造方法
     */
    public MqttUnSubAck()
    {
        super(Type.UNSUBACK);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttUnSubAck(MqttHeader mqttHeader)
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
        throw new UnsupportedOperationException("UNSUBACK无需编码，作为客户端不完成编码过程");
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
        // Offsets assume the 2-byte fixed header that a remaining length of 2 implies. Masking
        // keeps the ID unsigned, so 0x00 0x01 reads as 1 and 0x80 0x00 as 32768.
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
