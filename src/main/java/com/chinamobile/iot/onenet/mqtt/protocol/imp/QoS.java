/*
 * MQTT QoS levels, where val is the two-bit wire value. Decoding picks constants by position, so
 * their order must follow val.
 */
package com.chinamobile.iot.onenet.mqtt.protocol.imp;

/**
 * 服务质量等级
 */
public enum QoS {
    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    public final int val;

    QoS(int val)
    {
        this.val = val;
    }
}
