package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;
import com.chinamobile.iot.onenet.mqtt.protocol.utils.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Subscribes to exactly one topic per packet.
 */
public class MqttSubscribe extends MqttMessage {
    /**
     * 消息ID
     */
    private int msgID = 0x01;

    /**
     * 订阅的主题名
     */
    private String topicName;

    /**
     * 请求的服务质量
     */
    private QoS requestedQoS;

    /**
     * 构造方法
     */
    public MqttSubscribe()
    {
        super(Type.SUBSCRIBE);
    }

    /**
     * 构造方法
     *
     * @param topicName 主题名
     * @param requestedQoS 请求的服务质量
     */
    public MqttSubscribe(String topicName,QoS requestedQoS)
    {
        super(Type.SUBSCRIBE);
        this.getMqttHeader().setQos(QoS.AT_LEAST_ONCE);    // 固定包头标志位须为0010
        this.requestedQoS = requestedQoS;
        this.topicName = topicName;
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
        // The field order is message ID, then topic with its 2-byte length prefix, then one QoS
        // byte. remainingLength counts the same three parts.
        // 初始化输出流
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteOut);

        // 1. 编码消息ID
        dos.writeShort(msgID);

        // 2. 编码订阅的主题名
        dos.writeUTF(topicName);

        // 3. 编码request qos
        dos.write(requestedQoS.val);

        // 4.合并三部分内容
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
        // The client only sends SUBSCRIBE, so decoding is refused.
        throw new UnsupportedOperationException("SUBSCRIBE无需解码，作为客户端不完成解码过程");
    }

    /**
     * 获取消息剩余长度
     *
     * @return int MQTT消息剩余的长度
     */
    @Override
    public int remainingLength()
    {
        // Must equal encode()'s output size: topic bytes, plus 1 QoS byte, plus 2 ID bytes.
        int length = 0;

        // 主题名编码后的长度
        length += StringTool.stringToByte(topicName).length;

        // reqQos
        length += 1;

        // MsgID
        length += 2;

        return length;
    }

}
