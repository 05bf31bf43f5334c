/*
 * Callbacks that MqttClient posts for received packets, lost connections and disconnection.
 */
package com.chinamobile.iot.onenet.mqtt;

import com.chinamobile.iot.onenet.mqtt.protocol.MqttMessage;

public interface MqttCallBack {
    void messageArrived(MqttMessage message);
    void connectionLost(Exception e);
    void disconnect();
}
