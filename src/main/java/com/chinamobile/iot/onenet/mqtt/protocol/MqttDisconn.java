package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * A header-only packet. Since encode returns null, getPacket emits only the fixed header and a
 * zero remaining length.
 */
public class MqttDisconn extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x00;   // DISCONNECT报文无可变包头
    
    /**
     * 构造方法
     */
    public MqttDisconn()
    {
        super(Type.DISCONNECT);
    }

    /**
     * 构造方法
     *
     * @param headerMessage 已解码的报文包头
     */
    public MqttDisconn(MqttHeader headerMessage)
    {
        super(headerMessage);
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
        // Return null, not an empty array, so getPacket appends no body.
        return null;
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
        // The client only sends DISCONNECT, so decoding is refused.
        throw new UnsupportedOperationException("DISCONNECT无需解码，作为客户端不完成解码过程");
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
}
