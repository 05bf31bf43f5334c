/*
 * Uses the client the way an app would, against an external broker chosen by system properties.
 * The steps are connect, subscribe and echo, QoS 1 and QoS 2 publishes, unsubscribe, a heartbeat
 * from the started service, then disconnect. Every step waits on the recorder, so the run fails by
 * timeout if the broker does not answer. PrintingCallBack prints each event and then hands it to
 * CallbackRecorder so the waits still see it.
 */
package com.chinamobile.iot.onenet.mqtt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.chinamobile.iot.onenet.mqtt.protocol.MqttConnAck;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttMessage;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPingResp;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPubAck;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPubComp;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPubRec;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPublish;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttSubAck;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttSubscribe;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttUnSubAck;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttUnSubscribe;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例：像Android应用一样使用MqttClient，连接-mqtt.host和-mqtt.port指定的代理
 *
 * 运行：mvn -q test -Dtest=MqttExample -Dmqtt.host=127.0.0.1 -Dmqtt.port=1883 -Dmqtt.message=hello
 */
@RunWith(RobolectricTestRunner.class)
public class MqttExample {
    private static final String TOPIC = "onenet/example";

    /**
     * 打印收到的每个报文
     */
    private static class PrintingCallBack extends CallbackRecorder {
        @Override
        public void messageArrived(MqttMessage message) {
            // Each line starts with the header's type name, for example "PUBACK message ID 1".
            // Types without a branch below, such as PUBREC, PUBCOMP and PINGRESP, print only that
            // name.
            StringBuilder line = new StringBuilder(message.getMqttHeader().getType().name());
            if (message instanceof MqttConnAck) {
                int code = ((MqttConnAck) message).getConnectionAck();
                // Any code other than ACCEPT is printed with its number followed by "refused".
                line.append(" return code ").append(code).append(code == MqttConnAck.ConnectionAck.ACCEPT.val ? " accepted" : " refused");
            } else if (message instanceof MqttSubAck) {
                MqttSubAck subAck = (MqttSubAck) message;
                line.append(" message ID ").append(subAck.getMsgID()).append(" return code ").append(subAck.getRetcode());
            } else if (message instanceof MqttPubAck) {
                line.append(" message ID ").append(((MqttPubAck) message).getMsgID());
            } else if (message instanceof MqttUnSubAck) {
                line.append(" message ID ").append(((MqttUnSubAck) message).getMsgID());
            } else if (message instanceof MqttPublish) {
                MqttPublish publish = (MqttPublish) message;
                // new String uses the platform default charset, the same one getBytes used when
                // the payload was built in run.
                line.append(" topic ").append(publish.getTopicName()).append(" data ").append(new String(publish.getData()));
            }
            System.out.println(line);
            // Passing the message on after printing is what lets await find it; without this every
            // await would time out.
            super.messageArrived(message);
        }

        @Override
        public void connectionLost(Exception e) {
            System.out.println("connection lost: " + e);
            super.connectionLost(e);
        }

        @Override
        public void disconnect() {
            System.out.println("disconnected");
            super.disconnect();
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Without properties the example connects to port 1883 on the local machine.
        String host = System.getProperty("mqtt.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("mqtt.port", "1883"));
        byte[] message = System.getProperty("mqtt.message", "hello from the example").getBytes();

        // Username and password are both "example", so the broker must accept them or the CONNACK
        // check below fails.
        MqttClient.initialize(app, host, port, "onenet-example", "example", "example");
        MqttClient client = MqttClient.getInstance();
        PrintingCallBack cb = new PrintingCallBack();
        client.setCallBack(cb);

        client.connect();
        assertEquals(MqttConnAck.ConnectionAck.ACCEPT.val, cb.await(MqttConnAck.class).getConnectionAck());

        client.subscribe(new MqttSubscribe(TOPIC, QoS.AT_MOST_ONCE));
        cb.await(MqttSubAck.class);
        // A QoS 0 publish to the subscribed topic; the broker echoes it back, and the await below
        // picks it up.
        client.sendMsg(new MqttPublish(TOPIC, message));
        cb.await(MqttPublish.class);

        // QoS 1、2的发布发往未订阅的子主题，其应答不会与回传的消息同时到达
        client.sendMsg(new MqttPublish(TOPIC + "/ack", message, QoS.AT_LEAST_ONCE));
        cb.await(MqttPubAck.class);
        client.sendMsg(new MqttPublish(TOPIC + "/ack", message, QoS.EXACTLY_ONCE));
        cb.await(MqttPubRec.class);
        cb.await(MqttPubComp.class);

        client.unsubscribe(new MqttUnSubscribe(TOPIC));
        // The UNSUBACK must arrive before the service step, so later output is not mixed with
        // subscription traffic.
        cb.await(MqttUnSubAck.class);

        // 如同Android按启动意图创建服务，服务启动后发出心跳
        Robolectric.buildService(MqttService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The start command makes the service send a heartbeat, and the broker answers with a
        // PINGRESP.
        cb.await(MqttPingResp.class);

        client.disconnect();
        // Waits for the disconnect callback so the test does not end before the link is closed.
        CallbackRecorder.waitFor(() -> cb.disconnects == 1, "disconnect");
    }
}
