/*
 * Drives the MqttClient singleton against an in-process Moquette broker on a loopback port under
 * Robolectric. The broker starts once per class, and an interceptor records every CONNECT it
 * accepts so tests can check the flags the client actually sent. Each test reinitialises the
 * client with a fresh client ID, installs a CallbackRecorder and waits on it for the broker's
 * replies. The Android side, meaning started services and alarms, is checked through Robolectric
 * shadows. tearDown disconnects after every test.
 */
package com.chinamobile.iot.onenet.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.chinamobile.iot.onenet.mqtt.protocol.MqttConnAck;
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

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通过MqttClient对本机Moquette代理完成各项任务
 */
@RunWith(RobolectricTestRunner.class)
public class MqttClientTest {
    private static Server broker;
    private static int port;
    /**
     * Static and shared by all tests, and filled from broker threads while test threads read it,
     * hence a copy-on-write list. Entries are told apart by client ID.
     */
    private static final List<InterceptConnectMessage> connects = new CopyOnWriteArrayList<>();

    private Application app;
    private CallbackRecorder cb;
    private MqttClient client;
    private String clientId;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Binding to port 0 gets a free port from the OS. The socket is closed at the end of the
        // try so the broker can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        // The broker is set up for a local test: only the plain TCP port, no persistence,
        // anonymous logins allowed, no epoll transport and no telemetry.
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("netty.epoll", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("buffer_flush_millis", "0");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "connects";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                connects.add(msg);
            }

            // Session errors are ignored here; tests notice failures through their own waits.
            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // nanoTime gives each test its own ID, so seenConnect and broker.disconnectClient pick
        // this test's session out of the shared broker.
        clientId = "device-" + System.nanoTime();
        // Runs before every test, so getInstance returns a client bound to this broker's port and
        // these credentials, even after a test reinitialised it with other settings.
        MqttClient.initialize(app, "127.0.0.1", port, clientId, "user", "secret");
        client = MqttClient.getInstance();
        cb = new CallbackRecorder();
        client.setCallBack(cb);
    }

    @After
    public void tearDown() {
        // Closes the link so the next test connects from a fresh state.
        client.disconnect();
    }

    private void connected(MqttConnectOptions options) {
        if (options == null) {
            client.connect();
        } else {
            client.connect(options);
        }
        // Blocks until a CONNACK arrives, removes it from the recorder and requires the ACCEPT
        // return code.
        assertEquals(MqttConnAck.ConnectionAck.ACCEPT.val, cb.await(MqttConnAck.class).getConnectionAck());
    }

    @Test
    public void getInstanceBeforeInitializeThrows() throws Exception {
        // Clears the private static singleton by reflection so getInstance behaves as if never
        // initialised. The same instance is put back afterwards for tearDown and later tests.
        Field instance = MqttClient.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertThrows(RuntimeException.class, MqttClient::getInstance);
        instance.set(null, client);
    }

    @Test
    public void connectIsAcceptedAndStartsService() {
        connected(null);
        // Takes the start intent recorded by the shadow application; the CONNACK has already
        // arrived at this point.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttService.class.getName(), started.getComponent().getClassName());
        InterceptConnectMessage seen = seenConnect();
        assertEquals("user", seen.getUsername());
        assertArrayEquals("secret".getBytes(StandardCharsets.UTF_8), seen.getPassword());
        // No options were passed, so these are the defaults: clean session and a 300-second keep
        // alive, the same values MqttConnectOptions starts with.
        assertTrue(seen.isCleanSession());
        assertEquals(300, seen.getKeepAlive());
    }

    @Test
    public void connectWithOptionsCarriesThemIntoConnectAndAlarm() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setKeepAlive(30);
        connected(options);
        InterceptConnectMessage seen = seenConnect();
        assertFalse(seen.isCleanSession());
        assertFalse(seen.isWillFlag());
        assertEquals(30, seen.getKeepAlive());

        // Taken after connect, so the alarm window checked below starts no earlier than this
        // moment.
        long before = System.currentTimeMillis();
        client.setupAlarm(app);
        // A keep alive of 30 s must appear as a 30000 ms alarm offset, which shows the options
        // also reach setupAlarm.
        assertAlarmAhead(before, 30 * 1000);
    }

    @Test
    public void publishQos1GetsPubAckAndQos2CompletesAfterPubRel() {
        connected(null);
        // The second argument sets message ID 1 explicitly, and the PUBACK must carry it back.
        client.sendMsg(new MqttPublish("devices/qos1", 1, "mixed".getBytes(), QoS.AT_LEAST_ONCE));
        assertEquals(1, cb.await(MqttPubAck.class).getMsgID());

        MqttPublish qos2 = new MqttPublish("devices/qos2", "two".getBytes(), QoS.EXACTLY_ONCE);
        qos2.setMsgID(7);
        // QoS 2 handshake: PUBREC returns ID 7. Under MQTT the broker sends PUBCOMP only after it
        // receives PUBREL, so a PUBCOMP with 7 shows the client answered the PUBREC.
        client.sendMsg(qos2);
        assertEquals(7, cb.await(MqttPubRec.class).getMsgID());
        assertEquals(7, cb.await(MqttPubComp.class).getMsgID());
    }

    @Test
    public void connAckWithoutCallBackStillStartsService() {
        // With no callback at all, the client must still start the service once the CONNACK
        // arrives.
        client.setCallBack(null);
        client.connect();
        // peek leaves the intent in place; the test only needs to see that one exists.
        CallbackRecorder.waitFor(() -> shadowOf(app).peekNextStartedService() != null, "MqttService start");
    }

    @Test
    public void unreachableServerReportsConnectionLost() throws Exception {
        // The port is bound and then released when the try block closes, before connect runs. The
        // connection attempt therefore finds nothing listening, and exactly one connectionLost
        // call is expected.
        try (ServerSocket s = new ServerSocket(0)) {
            MqttClient.initialize(app, "127.0.0.1", s.getLocalPort(), clientId, "user", "secret");
        }
        client = MqttClient.getInstance();
        client.setCallBack(cb);
        client.connect();
        CallbackRecorder.waitFor(() -> cb.lost.size() == 1, "connectionLost()");
    }

    @Test
    public void subscribeThenReceivePublishOnTopic() {
        connected(null);
        client.subscribe(new MqttSubscribe("devices/echo", QoS.AT_MOST_ONCE));
        MqttSubAck subAck = cb.await(MqttSubAck.class);
        // The first SUBSCRIBE on this connection is expected to carry ID 1, and the granted code
        // must equal the requested QoS 0.
        assertEquals(1, subAck.getMsgID());
        assertEquals(QoS.AT_MOST_ONCE.val, subAck.getRetcode());

        // The client is subscribed to this same topic, so the broker sends the publish back and it
        // arrives as an MqttPublish.
        client.sendMsg(new MqttPublish("devices/echo", "hello".getBytes()));
        MqttPublish received = cb.await(MqttPublish.class);
        assertEquals("devices/echo", received.getTopicName());
        assertArrayEquals("hello".getBytes(), received.getData());
    }

    @Test
    public void unsubscribeStopsDelivery() {
        connected(null);
        client.subscribe(new MqttSubscribe("devices/gone", QoS.AT_MOST_ONCE));
        cb.await(MqttSubAck.class);
        client.unsubscribe(new MqttUnSubscribe("devices/gone"));
        assertEquals(1, cb.await(MqttUnSubAck.class).getMsgID());

        // QoS 1 is used so that the PUBACK marks when the broker has handled this publish. The
        // PINGRESP awaited after it gives any stray delivery more time to arrive before the final
        // check requires that no MqttPublish was received.
        client.sendMsg(new MqttPublish("devices/gone", "late".getBytes(), QoS.AT_LEAST_ONCE));
        cb.await(MqttPubAck.class);
        client.sendHeartbeat();
        cb.await(MqttPingResp.class);
        assertFalse(cb.messages.stream().anyMatch(m -> m instanceof MqttPublish));
    }

    @Test
    public void packetFillingWholeReadIsNotMergedWithNext() {
        connected(null);
        client.subscribe(new MqttSubscribe("devices/big", QoS.AT_MOST_ONCE));
        cb.await(MqttSubAck.class);
        // 1字节类型 + 2字节剩余长度 + 2字节主题长度 + 11字节主题 + 1008字节数据 = 1024字节
        client.sendMsg(new MqttPublish("devices/big", new byte[1008]));
        // After a packet of exactly 1024 bytes, the heartbeat reply must still decode as its own
        // PINGRESP. This shows the bytes that follow were not joined to the publish.
        assertEquals(1008, cb.await(MqttPublish.class).getData().length);
        client.sendHeartbeat();
        cb.await(MqttPingResp.class);
    }

    @Test
    public void serviceStartSendsHeartbeatAndSetsAlarm() throws Exception {
        // The alarm checks below assume this target SDK, so a different manifest value fails here
        // first.
        assertEquals(25, app.getApplicationInfo().targetSdkVersion);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setKeepAlive(45);
        connected(options);

        long before = System.currentTimeMillis();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so the test builds the service from
        // the recorded intent and delivers one start command. That command sends a heartbeat and
        // schedules the alarm.
        Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        cb.await(MqttPingResp.class);
        ScheduledAlarm alarm = assertAlarmAhead(before, 45 * 1000);

        // Firing the alarm's PendingIntent must send another heartbeat. The first PINGRESP was
        // already consumed, so this await needs a second one.
        alarm.operation.send();
        cb.await(MqttPingResp.class);

        // After cancelAlarm the shadow alarm manager must hold no scheduled alarm at all.
        client.cancelAlarm(app);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void disconnectStopsServiceAndReconnectWorks() {
        connected(null);
        client.disconnect();
        // The recorder's disconnect() count rises when the client reports the closed link.
        CallbackRecorder.waitFor(() -> cb.disconnects == 1, "disconnect()");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MqttService.class.getName(), stopped.getComponent().getClassName());

        // The same singleton must be able to connect again and be accepted after the service was
        // stopped.
        connected(null);
    }

    @Test
    public void brokerClosingLinkCallsDisconnect() {
        connected(null);
        // disconnectClient returns true only if the broker found a session under this ID. The
        // client must then report the broker-side close through its disconnect callback.
        assertTrue(broker.disconnectClient(clientId));
        CallbackRecorder.waitFor(() -> cb.disconnects == 1, "disconnect()");
    }

    /**
     * 代理在线程池中通知拦截器，CONNACK到达时记录可能还未写入，故等待之
     */
    private InterceptConnectMessage seenConnect() {
        CallbackRecorder.waitFor(() -> connects.stream().anyMatch(c -> c.getClientID().equals(clientId)), "CONNECT at broker");
        // The wait above ensures a match exists, so findFirst returns a value here.
        return connects.stream().filter(c -> c.getClientID().equals(clientId)).findFirst().get();
    }

    private org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Checks that the next alarm is an RTC wakeup alarm whose intent action is ACTION_HEARTBEAT.
     * Its trigger time must fall between before + keepAliveMs and now + keepAliveMs. For example,
     * with 30000 and before = T, the trigger must lie in [T + 30000, now + 30000].
     */
    private ScheduledAlarm assertAlarmAhead(long before, long keepAliveMs) {
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(MqttClient.ACTION_HEARTBEAT, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.triggerAtTime >= before + keepAliveMs);
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + keepAliveMs);
        return alarm;
    }
}
