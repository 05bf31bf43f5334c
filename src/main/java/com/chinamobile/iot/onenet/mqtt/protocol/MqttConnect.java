/*
 * Builds the body of the MQTT 3.1.1 CONNECT packet; the class only sends, so decoding throws.
 * Setters fill the flags and strings, and encode writes the variable header and then the payload.
 * remainingLength counts the same bytes without writing them, so the two methods must change
 * together whenever a field is added. connectFlags packs the booleans and the will QoS into one
 * byte. In the tests, getPacket places the 0x10 type byte and the encoded remaining length in
 * front of these bytes.
 */
package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;
import com.chinamobile.iot.onenet.mqtt.protocol.utils.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 连接请求报文（MQTT 3.1.1）
 *
 * 可变包头为协议名"MQTT"、协议级别4、连接标志和保持连接时间；有效载荷为客户端ID，
 * 其后按标志依次为用户名和密码
 */
public class MqttConnect extends MqttMessage {
    private static final String PROTOCOL_NAME = "MQTT";    // 协议名
    private static final int PROTOCOL_LEVEL = 0x04;        // 协议级别，3.1.1版为4

    private boolean hasUsername;    // 用户名标志
    private boolean hasPassword;    // 密码标志
    private boolean willRetain;     // 遗嘱保留标志
    /**
     * Defaulted so that connectFlags can read willQoS.val on a new instance that never had
     * setWillQoS called.
     */
    private QoS willQoS = QoS.AT_MOST_ONCE;    // 遗嘱QoS
    private boolean will;           // 遗嘱标志
    private boolean cleanSession;   // 清理会话标志
    private boolean reserved;       // 保留位
    private int keepAlive;          // 保持连接时间，单位秒
    private String clientId;        // 客户端ID
    private String username;        // 用户名
    private String password;        // 密码

    /**
     * 构造方法
     */
    public MqttConnect()
    {
        super(Type.CONNECT);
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
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteOut);

        // 1. 可变包头：协议名、协议级别、连接标志、保持连接时间
        dos.writeUTF(PROTOCOL_NAME);
        dos.writeByte(PROTOCOL_LEVEL);
        dos.writeByte(connectFlags());
        // writeShort writes only the low 16 bits, big-endian, so 300 becomes 0x01, 0x2C.
        dos.writeShort(keepAlive);

        // 2. 有效载荷：客户端ID、用户名、密码
        dos.writeUTF(clientId);
        // Whether a string is written depends only on hasUsername and hasPassword, not on whether
        // it was set. remainingLength uses the same two tests, so the length and the bytes agree.
        if (hasUsername)
        {
            dos.writeUTF(username);
        }
        if (hasPassword)
        {
            dos.writeUTF(password);
        }
        return byteOut.toByteArray();
    }

    /**
     * 组合连接标志字节
     */
    private int connectFlags()
    {
        // From high bit to low: username 0x80, password 0x40, will retain 0x20, will QoS in bits 4
        // and 3, will 0x04, clean session 0x02, reserved 0x01. With username, password and clean
        // session set the byte is 0xC2. With will retain, QoS 1, will and reserved set it is
        // 0x20|0x08|0x04|0x01 = 0x2D.
        int flags = 0;
        flags |= hasUsername ? 0x80 : 0;
        flags |= hasPassword ? 0x40 : 0;
        flags |= willRetain ? 0x20 : 0;
        // QoS.val is 0 to 2, so shifting it by 3 keeps it inside bits 3 and 4 without touching the
        // neighbouring flags.
        flags |= willQoS.val << 3;
        flags |= will ? 0x04 : 0;
        flags |= cleanSession ? 0x02 : 0;
        flags |= reserved ? 0x01 : 0;
        return flags;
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
        throw new UnsupportedOperationException("CONNECT无需解码，作为客户端不完成解码过程");
    }

    /**
     * 获取消息剩余长度
     *
     * @return int MQTT消息剩余的长度
     */
    @Override
    public int remainingLength()
    {
        // 协议名、级别1字节、连接标志1字节、保持连接时间2字节
        int length = StringTool.stringToByte(PROTOCOL_NAME).length + 4;

        // Each string counts its two-byte prefix plus its UTF-8 bytes, and the header part is 6 +
        // 4 = 10. For client "c1", user "u" and password "p" the total is 10 + 4 + 3 + 3 = 20.
        length += StringTool.stringToByte(clientId).length;
        length += hasUsername ? StringTool.stringToByte(username).length : 0;
        length += hasPassword ? StringTool.stringToByte(password).length : 0;
        return length;
    }

    /**
     * 设置用户名标志
     *
     * @param hasUsername 是否携带用户名
     */
    public void setHasUsername(boolean hasUsername) {
        this.hasUsername = hasUsername;
    }

    /**
     * 设置密码标志
     *
     * @param hasPassword 是否携带密码
     */
    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    /**
     * 设置遗嘱保留标志
     *
     * @param willRetain 遗嘱保留标志
     */
    public void setWillRetain(boolean willRetain) {
        this.willRetain = willRetain;
    }

    /**
     * 设置遗嘱QoS
     *
     * @param willQoS 遗嘱QoS
     */
    public void setWillQoS(QoS willQoS) {
        this.willQoS = willQoS;
    }

    /**
     * 设置遗嘱标志
     *
     * @param will 遗嘱标志
     */
    public void setWill(boolean will) {
        this.will = will;
    }

    /**
     * 设置清理会话标志
     *
     * @param cleanSession 清理会话标志
     */
    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    /**
     * 设置保留位
     *
     * @param reserved 保留位
     */
    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    /**
     * 设置保持连接时间
     *
     * @param keepAlive 保持连接时间，单位秒
     */
    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * 设置客户端ID
     *
     * @param clientId 客户端ID
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 设置用户名
     *
     * @param username 用户名
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 设置密码
     *
     * @param password 密码
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
