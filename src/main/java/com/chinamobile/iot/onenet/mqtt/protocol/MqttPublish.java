package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;
import com.chinamobile.iot.onenet.mqtt.protocol.utils.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Used for both sending and receiving. When sending, type 0 writes data raw; any other type writes
 * a type byte followed by data as a length-prefixed string.
 */
public class MqttPublish extends MqttMessage {
    /**
     * 主题名
     */
    private String topicName;

    /**
     * 消息ID
     */
    private int msgID = 0x01;

    /**
     * 消息中的数据
     */
    private byte[] data;

    /**
     * 两种发布方式：等效于“二进制”和“混合”
     */
    private int type;

    /**
     * 构造方法
     */
    public MqttPublish()
    {
        super(Type.PUBLISH);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的报文包头
     */
    public MqttPublish(MqttHeader mqttHeader)
    {
        super(mqttHeader);
    }

    /**
     * 构造方法
     *
     * @param topicName 主题名
     * @param data 数据
     */
    public MqttPublish(String topicName, byte[] data)
    {
        super(Type.PUBLISH);
        this.topicName = topicName;
        this.data = data;
    }

    /**
     * 构造方法
     *
     * @param topicName 主题名
     * @param data 数据
     * @param qos 服务质量
     */
    public MqttPublish(String topicName, byte[] data,QoS qos)
    {
        super(Type.PUBLISH);
        this.topicName = topicName;
        this.data = data;
        this.getMqttHeader().setQos(qos);
    }

    /**
     * 构造方法
     *
     * @param topicName 主题名
     * @param type 发布方式
     * @param data 数据
     * @param qos 服务质量
     */
    public MqttPublish(String topicName, int type, byte[] data, QoS qos)
    {
        super(Type.PUBLISH);
        this.type = type;
        this.topicName = topicName;
        this.data = data;
        this.getMqttHeader().setQos(qos);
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
        // 初始化输出流
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteOut);

        // 1. 编码主题名
        dos.writeUTF(topicName);

        // 2. 编码消息ID
        if(getMqttHeader().getQos() != QoS.AT_MOST_ONCE)
        {
            // The message ID is present only for QoS 1 and 2. decode and remainingLength follow
            // the same rule.
            dos.writeShort(msgID);
        }

        // 3. 编码消息体
        // 3.1 “等效于二进制”方式的消息编码
        if (type == 0)
        {
            // Raw bytes with no length prefix. The frame's remaining length marks where they end.
            dos.write(data);
        }
        // 3.2 “混合”方式的消息编码
        else
        {
            // 3.2.1 编码数据类型
            dos.writeByte(type);

            // 3.2.2 编码数据
            dos.writeUTF(new String(data));
        }

        // 4. 输出编码结果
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
        // Index 0 is the fixed header byte and the remaining-length bytes start at 1. The loop
        // stops on the first byte without the 0x80 continuation bit, so i ends on the last length
        // byte. For example, a remaining length of 200 is encoded as 0xC8 0x01, so i stops at 2
        // and the topic length sits at 3 and 4.
        int i = 1;

        // 跳过头部消息剩长度, 寻找起始地址
        while (i < data.length && (data[i] & 0x80) != 0)  i++;

        // Both topic length bytes, at i+1 and i+2, must exist.
        if (i + 2 >= data.length)
        {
            throw new IOException("PUBLISH报文长度错误");
        }

        // 2字节的主题名长度
        int length = (data[i + 1] & 0xFF) * 256 + (data[i + 2] & 0xFF);

        // Written as a subtraction so that a large length cannot overflow the sum.
        if (length > data.length - (i + 3))
        {
            throw new IOException("PUBLISH报文主题名长度错误");
        }

        // 主题名
        topicName = new String(data, i + 3, length);

        // 判断是否存在消息ID
        if (getMqttHeader().getQos() == QoS.AT_MOST_ONCE)
        {
            // QoS 0 has no message ID, so the payload is the remaining length minus the topic and
            // its 2-byte prefix. A topic of length 3 with a remaining length of 10 leaves 5 bytes.
            checkPayloadBounds(data, i + 3 + length, remainingLength - length - 2);
            this.data = new byte[remainingLength - length - 2];
            System.arraycopy(data, i + 3 + length, this.data, 0, this.data.length);
        }
        else
        {
            // 消息ID为2字节
            checkPayloadBounds(data, i + 5 + length, remainingLength - length - 4);
            // With QoS 1 or 2, the 2-byte ID follows the topic and the payload starts two bytes
            // later, so 4 bytes of prefix and ID are subtracted.
            this.data = new byte[remainingLength - length - 4];
            msgID = (data[i + 3 + length] & 0xFF) * 256 + (data[i + 4 + length] & 0xFF);

            System.arraycopy(data, i + 5 + length, this.data, 0, this.data.length);
        }

        return this;
    }

    /**
     * Rejects a negative payload length (remaining length too small for the topic), an offset past
     * the array, or a payload running past the end. Comparing against data.length - offset avoids
     * overflow.
     */
    private static void checkPayloadBounds(byte[] data, int offset, int payloadLength) throws IOException
    {
        if (payloadLength < 0 || offset > data.length || payloadLength > data.length - offset)
        {
            throw new IOException("PUBLISH报文剩余长度错误");
        }
    }

    /**
     * 获取消息剩余长度
     *
     * @return int MQTT消息剩余的长度
     */
    @Override
    public int remainingLength()
    {
        // Must equal encode()'s output size. The mixed form adds 3 bytes: the type byte and
        // writeUTF's 2-byte length prefix. A null data or topicName throws here.
        int length = 0;

        // 消息数据的长度
        length += data.length;

        // 主题名编码后的长度
        length += StringTool.stringToByte(topicName).length;

        // 判断是否存在消息ID
        length += getMqttHeader().getQos() == QoS.AT_MOST_ONCE ? 0 : 2;

        // “混合”方式额外的数据类型字节和数据长度
        length += type == 0 ? 0 : 3;
        return length;
    }

    /**
     * 获取主题名
     *
     * @return String 主题名
     */
    public String getTopicName() {
        return topicName;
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
     * 获取实际数据
     *
     * @return byte[] 实际数据
     */
    public byte[] getData() {
        return data;
    }

    /**
     * 设置主题名
     *
     * @param topicName 主题名
     */
    public void setTopicName(String topicName) {
        this.topicName = topicName;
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
     * 设置实际数据
     *
     * @param data 消息数据
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
