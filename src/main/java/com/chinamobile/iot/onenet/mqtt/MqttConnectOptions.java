/*
 * Holds the CONNECT settings a caller may change (will retain, will QoS, will flag, clean session
 * and keep alive) as plain getter and setter pairs with no checks. The tests show the client
 * putting these values into the CONNECT packet the broker receives. They also show keepAlive, in
 * seconds, setting how far ahead the heartbeat alarm is scheduled.
 */
package com.chinamobile.iot.onenet.mqtt;

import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;

/**
 * 连接选项
 *
 * 默认值与MqttClient创建时的连接参数一致
 */
public class MqttConnectOptions {
    /**
     * The three will fields only set bits in the connect-flags byte. They are false, QoS 0 and
     * false by default, so a default CONNECT carries no will.
     */
    private boolean willRetain = false;
    private QoS willQoS = QoS.AT_MOST_ONCE;
    private boolean will = false;
    private boolean cleanSession = true;
    /**
     * 300 seconds. The broker sees 300 in a CONNECT sent without options, and setting 30 here puts
     * the heartbeat alarm 30000 ms ahead.
     */
    private int keepAlive = 60 * 5;

    /**
     * 获取遗嘱保留标志
     *
     * @return boolean 遗嘱保留标志
     */
    public boolean isWillRetain() {
        return willRetain;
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
     * 获取遗嘱QoS
     *
     * @return QoS 遗嘱QoS
     */
    public QoS getWillQoS() {
        return willQoS;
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
     * 获取遗嘱标志
     *
     * @return boolean 遗嘱标志
     */
    public boolean isWill() {
        return will;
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
     * 获取清理会话标志
     *
     * @return boolean 清理会话标志
     */
    public boolean isCleanSession() {
        return cleanSession;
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
     * 获取保持连接时间
     *
     * @return int 保持连接时间，单位秒
     */
    public int getKeepAlive() {
        return keepAlive;
    }

    /**
     * 设置保持连接时间
     *
     * @param keepAlive 保持连接时间，单位秒
     */
    public void setKeepAlive(int keepAlive) {
        // Not checked here, so any int, including zero or a negative value, is stored as given.
        this.keepAlive = keepAlive;
    }
}
