package com.chinamobile.iot.onenet.mqtt.protocol;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;
import com.chinamobile.iot.onenet.mqtt.protocol.utils.StringTool;

import java.io.IOException;

/**
 * MqttMessage的抽象类
 *
 * 所有类型的报文都有一个报文头部和一段基于该类型报文的数据包
 */
public abstract class MqttMessage {
    private MqttHeader mqttHeader;    // MQTT消息头


    /**
     * 默认构造方法
     */
    public MqttMessage()
    {
    }

    /**
     * 构造方法
     *
     * @param type 消息类型
     */
    public MqttMessage(Type type)
    {
        mqttHeader = new MqttHeader(type, false, QoS.AT_MOST_ONCE, false);
    }

    /**
     * 构造方法
     *
     * @param mqttHeader 已解码的MQTT消息头部
     */
    public MqttMessage(MqttHeader mqttHeader)
    {
        this.mqttHeader = mqttHeader;
    }

    /**
     * 将自身编码成数组
     *
     * @return byte[] 返回编码后的数组
     * @throws IOException 异常
     */
    public abstract byte[] encode() throws IOException;

    /**
     * 将一个byte[]解码成mqttmsg
     *
     * @param data 需要解码的byte[]
     * @param remainingLength  消息包数据段的长度
     * @return MqttMessage 返回结果
     * @throws IOException 异常
     */
    public abstract MqttMessage decode(byte[] data, int remainingLength) throws IOException;

    /**
     * 获取消息剩余长度
     *
     * @return int MQTT消息剩余的长度
     */
    public abstract int remainingLength();

    /**
     * 获取MQTT消息头部
     *
     * @return MqttHeader MQTT消息头部
     */
    public MqttHeader getMqttHeader() {
        return mqttHeader;
    }

    /**
     * 设置MQTT消息头部
     *
     * @param mqttHeader MQTT消息头部
     */
    public void setMqttHeader(MqttHeader mqttHeader) {
        this.mqttHeader = mqttHeader;
    }


    /**
     * 组帧
     *
     * @return byte[] 组帧完成的数据
     * @throws IOException 异常
     */
    public byte[] getPacket() throws IOException
    {
        // remainingLength() must equal the number of bytes encode() returns, or the frame length
        // will not match the body.
        MqttHeader header = getMqttHeader();

        // 编码头部
        byte[] byte1 = header.encode();

        // 编码剩余长度
        byte[] remainingLength = StringTool.length2Bytes(remainingLength());

        // 编码主体内容
        byte[] variableByte = encode();

        // 合并结果
        if (variableByte == null)
        {
            // Header-only packets such as PINGREQ and DISCONNECT return null from encode and end
            // here.
            return StringTool.concatAll(byte1, remainingLength);
        }
        return StringTool.concatAll(byte1, remainingLength, variableByte);
    }

    /**
     * 解包
     *
     * @param recvPacket 待解析的数据
     * @return MqttMessage 解包结果
     * @throws IOException 异常
     */
    public static MqttMessage unPacket(byte[] recvPacket) throws IOException
    {
        // A null packet yields null rather than an exception.
        if (recvPacket == null || recvPacket.length < 0) {
            System.out.println(1);
            return null;
        }

        // 1.解析头部
        MqttHeader fixedHeader = MqttHeader.decode(recvPacket, 2);
        // 2.解析主体
        switch (fixedHeader.getType()) {
            // Any type not listed, including PUBREL, falls to default and yields null.
            case CONNACK:
                MqttConnAck mqttConnAck = new MqttConnAck(fixedHeader);
                // The CONNACK body is always two bytes, so a constant is passed instead of the
                // decoded remaining length.
                return mqttConnAck.decode(recvPacket, 2);
            case PUBLISH:
                MqttPublish mqttPublish = new MqttPublish(fixedHeader);
                // The other bodies get the remaining length decoded from the fixed header.
                return mqttPublish.decode(recvPacket, fixedHeader.getRemainingLength());
            case PUBACK:
                MqttPubAck mqttPubAck = new MqttPubAck(fixedHeader);
                return mqttPubAck.decode(recvPacket, fixedHeader.getRemainingLength());
            case PUBREC:
                MqttPubRec mqttPubRec = new MqttPubRec(fixedHeader);
                return mqttPubRec.decode(recvPacket, fixedHeader.getRemainingLength());
            case PUBCOMP:
                MqttPubComp mqttPubComp = new MqttPubComp(fixedHeader);
                return mqttPubComp.decode(recvPacket, fixedHeader.getRemainingLength());
            case SUBACK:
                MqttSubAck mqttSubAck  = new MqttSubAck(fixedHeader);
                return mqttSubAck.decode(recvPacket, fixedHeader.getRemainingLength());
            case UNSUBACK:
                MqttUnSubAck mqttUnSubAck  = new MqttUnSubAck(fixedHeader);
                return mqttUnSubAck.decode(recvPacket, fixedHeader.getRemainingLength());
            case PINGRESP:
                // PINGRESP has no body and its decode throws, so the object is returned undecoded.
                return new MqttPingResp(fixedHeader);
            default:
                // Unknown types print a marker and return null, so callers must handle null.
                System.out.println(3);
                return null;
        }
    }
}
