package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * Received-only packet with no body. unPacket returns it straight from the header without calling
 * decode.
 */
public class MqttPingResp extends MqttMessage {
    private static final int REMAINING_LENGTH = 0x00;   // PINGRESP报文无可变包头

    /**
     * 构造方法
     */
    public MqttPingResp()
    {
        super(Type.PINGRESP);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttPingResp(MqttHeader mqttHeader)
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
        // Throws, so unPacket must never route this type through decode.
        throw new UnsupportedOperationException("PINGRESP无需解码，作为客户端不完成解码过程");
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
