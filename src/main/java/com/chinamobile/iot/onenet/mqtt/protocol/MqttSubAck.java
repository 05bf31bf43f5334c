package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * Server reply to a single-topic subscribe: a message ID plus one return code.
 */
public class MqttSubAck extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x03;   // SUBACK报文剩余部分为2字节的消息ID和1字节的返回码

    /**
     * 消息ID
     */
    private int msgID;

    /**
     * 返回码
     */
    private int retcode;

    /**
     * 构造方法
     */
    public MqttSubAck()
    {
        super(Type.SUBACK);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttSubAck(MqttHeader mqttHeader)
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
        throw new UnsupportedOperationException("SUBACK无需编码，作为客户端不完成编码过程");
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
        // Offsets assume a 2-byte fixed header, which holds for a remaining length of 3. The ID is
        // big-endian and masked to stay unsigned.
        msgID = (data[2] & 0xFF) * 256 + (data[3] & 0xFF);
        // Masked like the ID, so the failure code 0x80 reads as 128.
        retcode = data[4] & 0xFF;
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
     * 获取返回码
     *
     * @return int 返回码
     */
    public int getRetcode() {
        return retcode;
    }

    /**
     * 设置消息ID
     *
     * @param msgID 消息ID
     */
    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    /**
     * 设置返回码
     *
     * @param retcode 返回码
     */
    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }
}
