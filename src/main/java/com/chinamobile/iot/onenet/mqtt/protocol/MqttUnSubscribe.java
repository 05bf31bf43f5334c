package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;
import com.chinamobile.iot.onenet.mqtt.protocol.utils.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Unsubscribes one topic per packet. The body is the message ID, then the topic.
 */
public class MqttUnSubscribe extends MqttMessage {
    /**
     * 消息ID
     */
    private int msgID = 0x01;

    /**
     * 取消订阅的主题名
     */
    private String topicName;

    /**
     * 构造方法
     */
    public MqttUnSubscribe()
    {
        super(Type.UNSUBSCRIBE);
    }

    /**
     * 构造方法
     *
     * @param topicName 主题名
     */
    public MqttUnSubscribe(String topicName)
    {
        super(Type.UNSUBSCRIBE);
        this.getMqttHeader().setQos(QoS.AT_LEAST_ONCE);    // 固定包头标志位须为0010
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
        // The ID goes first, then the topic with writeUTF's 2-byte length prefix. Unlike
        // SUBSCRIBE, there is no QoS byte.
        // 初始化输出流
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteOut);

        // 1. 编码消息ID
        dos.writeShort(msgID);

        // 2. 编码主题名
        dos.writeUTF(topicName);

        // 3. 合并两部分内容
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
        // The client only sends UNSUBSCRIBE, so decoding is refused.
        throw new UnsupportedOperationException("UNSUBSCRIBE无需解码，作为客户端不完成解码过程");
    }

    /**
     * 获取消息剩余长度
     *
     * @return int MQTT消息剩余的长度
     */
    @Override
    public int remainingLength()
    {
        // Must match encode(): the topic bytes plus 2 for the ID, with no QoS byte.
        int length = 0;

        // 主题名编码后的长度
        length += StringTool.stringToByte(topicName).length;

        // 消息ID长度
        length += 2;
        return length;
    }

}
