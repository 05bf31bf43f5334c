package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * Keep-alive request with no body. getPacket sends only the fixed header and a zero remaining
 * length.
 */
public class MqttPingReq extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x00;   // PINGREQ报文无可变包头

    /**
     * 构造方法
     */
    public MqttPingReq()
    {
        super(Type.PINGREQ);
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
        // null makes getPacket skip the body.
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
        // This packet is only sent, so decoding is refused.
        throw new UnsupportedOperationException("PINGREQ无需解码，作为客户端不完成解码过程");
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
