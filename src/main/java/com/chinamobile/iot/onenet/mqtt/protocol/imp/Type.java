/*
 * The fourteen MQTT control packet types. MqttHeader.decode picks the constant at index val - 1,
 * so declaration order must follow val with no gaps, and adding a constant widens the accepted
 * range.
 */
package com.chinamobile.iot.onenet.mqtt.protocol.imp;

/**
 * MQTT控制报文类型
 *
 * val为固定包头第一个字节高4位的取值
 */
public enum Type {
    CONNECT(1),
    CONNACK(2),
    PUBLISH(3),
    PUBACK(4),
    PUBREC(5),
    PUBREL(6),
    PUBCOMP(7),
    SUBSCRIBE(8),
    SUBACK(9),
    UNSUBSCRIBE(10),
    UNSUBACK(11),
    PINGREQ(12),
    PINGRESP(13),
    DISCONNECT(14);

    public final int val;

    Type(int val)
    {
        this.val = val;
    }
}
