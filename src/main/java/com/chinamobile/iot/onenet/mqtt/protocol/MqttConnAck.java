package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * Client-side view of the server's CONNACK. Its body is two bytes: the session flag byte, then the
 * return code. Both are read at fixed offsets.
 */
public class MqttConnAck extends MqttMessage {
    private static final int FIXED_HEADER = 0x02;       // 固定包头部分为两个字节
    private static final int REMAINING_LENGTH = 0x02;   // 剩余长度为两个字节

    /**
     * 连接响应错误类型
     */
    public enum ConnectionAck {
        /**
         * val is the raw return code. getConnectionAck() holds an int, not this enum, so compare
         * it against val.
         */
        ACCEPT(0x00),
        UNACCEPTED_PROTOCOL_VERSION(0x01),
        ILLEGAL_CLIENTID(0x02),
        SERVER_UNAVAILABLE(0x03),
        ERROR_USERNAME_OR_PASSWORD(0x04),
        ILLEGAL_URL(0x05);

        public final int val;

        ConnectionAck(int val)
        {
            this.val = val;
        }
    }

    /**
     * 是否存在会话
     */
    private int sessionPresent;

    /**
     * 连接响应码
     */
    private int connectionAck;

    /**
     * 构造方法
     */
    public MqttConnAck()
    {
        super(Type.CONNACK);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttConnAck(MqttHeader mqttHeader)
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
        // CONNACK only travels from server to client, so calling getPacket on this class throws.
        throw new UnsupportedOperationException("CONNACK无需编码，该类型仅能从服务器发往客户端");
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
    public MqttConnAck decode(byte[] data, int remainingLength) throws IOException
    {
        // These offsets assume a two-byte fixed header. That holds because the remaining length is
        // always 2 and fits in one length byte.
        int reserved = data[FIXED_HEADER];
        int code = data[FIXED_HEADER + 1];
        setConnectionAck(code);
        // The whole byte is stored unmasked as the session flag.
        setSessionPresent(reserved);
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
     * 获取是否包含会话信息
     *
     * @return int 会话是否存在
     */
    public int getSessionPresent() {
        return sessionPresent;
    }

    /**
     * 设置会话状态
     *
     * @param sessionPresent 会话状态
     */
    public void setSessionPresent(int sessionPresent) {
        this.sessionPresent = sessionPresent;
    }

    /**
     * 获取连接状态码
     *
     * @return int 连接状态码
     */
    public int getConnectionAck() {
        return connectionAck;
    }

    /**
     * 设置连接状态码
     *
     * @param connectionAck 连接状态码
     */
    public void setConnectionAck(int connectionAck) {
        this.connectionAck = connectionAck;
    }
}
