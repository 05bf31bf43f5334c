/*
 * Packs the first byte of the MQTT fixed header, and decodes that byte plus the remaining-length
 * field of received packets. encode combines type, DUP, QoS and RETAIN into one byte and leaves
 * the length bytes to the caller. The static decode checks the buffer size and maps the type and
 * QoS bits back to enum constants by position. It then sums the variable-length remaining length.
 * setQos lets a message change its QoS after construction, and the next encode reflects the
 * change.
 */
package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.IOException;

/**
 * MQTT固定包头
 *
 * 第一个字节：高4位为报文类型，其后依次为DUP标志、2位QoS和RETAIN标志；其后为1到4字节的剩余长度
 */
public class MqttHeader {
    /**
     * 报文类型
     */
    private Type type;

    /**
     * 重发标志
     */
    private boolean dup;

    /**
     * 服务质量
     */
    private QoS qos;

    /**
     * 保留标志
     */
    private boolean retain;

    /**
     * 解码得到的剩余长度
     */
    private int remainingLength;

    /**
     * 构造方法
     *
     * @param type 报文类型
     * @param dup 重发标志
     * @param qos 服务质量
     * @param retain 保留标志
     */
    public MqttHeader(Type type, boolean dup, QoS qos, boolean retain)
    {
        this.type = type;
        this.dup = dup;
        this.qos = qos;
        this.retain = retain;
    }

    /**
     * 编码固定包头的第一个字节
     *
     * @return byte[] 编码结果
     */
    public byte[] encode()
    {
        // PUBLISH at QoS 1 gives 3<<4 | 1<<1 = 0x32, and PINGREQ at QoS 0 gives 12<<4 = 0xC0.
        int b = type.val << 4;
        b |= dup ? 0x08 : 0;
        b |= qos.val << 1;
        b |= retain ? 0x01 : 0;
        return new byte[]{(byte) b};
    }

    /**
     * 从报文开头解码固定包头
     *
     * @param data 收到的报文
     * @param minLength 固定包头至少的字节数
     * @return MqttHeader 解码结果
     * @throws IOException 报文过短或类型、QoS不合法
     */
    public static MqttHeader decode(byte[] data, int minLength) throws IOException
    {
        // Checked before data[0] is read. The caller's minLength is the only guard against an
        // array too short for the first byte.
        if (data.length < minLength)
        {
            throw new IOException("报文长度错误");
        }

        // Masking with 0xFF turns the signed byte into 0..255, so the shift gives a type of 0..15
        // rather than a negative number.
        int b = data[0] & 0xFF;
        int typeVal = b >> 4;
        int qosVal = (b >> 1) & 0x03;
        // Type constants are picked at index typeVal - 1, so this relies on Type being declared in
        // val order starting at 1. A type of 0 or 15 is rejected, and so is a QoS field of 3.
        if (typeVal < 1 || typeVal > Type.values().length || qosVal >= QoS.values().length)
        {
            throw new IOException("固定包头错误");
        }
        MqttHeader header = new MqttHeader(Type.values()[typeVal - 1], (b & 0x08) != 0,
                QoS.values()[qosVal], (b & 0x01) != 0);

        // 剩余长度：每字节低7位，最高位为延续标志
        int multiplier = 1;
        int i = 1;
        int digit;
        // Little-endian base 128: the bytes 0xCD, 0x01 give 77*1 + 1*128 = 205. The i > 4 test
        // stops after four length bytes, so a fifth continuation bit throws. The i >= data.length
        // test throws when the buffer ends in the middle of the length.
        do
        {
            if (i >= data.length || i > 4)
            {
                throw new IOException("剩余长度错误");
            }
            digit = data[i++] & 0xFF;
            header.remainingLength += (digit & 0x7F) * multiplier;
            multiplier *= 128;
        } while ((digit & 0x80) != 0);
        return header;
    }

    /**
     * 获取报文类型
     *
     * @return Type 报文类型
     */
    public Type getType() {
        return type;
    }

    /**
     * 获取服务质量
     *
     * @return QoS 服务质量
     */
    public QoS getQos() {
        return qos;
    }

    /**
     * 设置服务质量
     *
     * @param qos 服务质量
     */
    public void setQos(QoS qos) {
        this.qos = qos;
    }

    /**
     * 获取剩余长度
     *
     * @return int 剩余长度
     */
    public int getRemainingLength() {
        return remainingLength;
    }
}
