package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sent by the client in the QoS 2 exchange. The body is just the message ID.
 */
public class MqttPubRel extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x02;   // PUBREL报文的可变包头只有2字节的消息ID

    /**
     * 消息ID
     */
    private int msgID = 0x01;

    /**
     * 构造方法
     */
    public MqttPubRel()
    {
        super(Type.PUBREL);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttPubRel(MqttHeader mqttHeader)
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
        // writeShort emits exactly two big-endian bytes, matching REMAINING_LENGTH. msgID 1
        // becomes 0x00 0x01, and for a larger value only the low 16 bits are written.
        // 初始化输出流
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteOut);

        // 1. 编码消息ID
        dos.writeShort(msgID);

        // 2. 输出编码结果
        return byteOut.toByteArray();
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
        // The client only sends PUBREL, so decoding is refused.
        throw new UnsupportedOperationException("PUBREL无需解码，作为客户端不完成解码过程");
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
     * 设置消息ID
     *
     * @param msgID 消息ID
     */
    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }
}
