/*
 * Runs one MQTT connection over a plain socket as a process-wide singleton, with callbacks and a
 * heartbeat alarm. initialize must run before getInstance. connect queues the CONNECT packet, and
 * a connect thread opens the socket and then starts two threads: a sender that drains
 * sendMessageQueue onto the socket, and a receiver that reads whole packets and hands them to the
 * callback. Both threads share socket and isConnect, and all callback work is posted through
 * mHandler. A CONNACK starts MqttService, whose heartbeat broadcasts call sendHeartbeat and re-arm
 * a one-shot alarm every keepAliveTime. disconnect clears the queue and closes the socket, which
 * ends both threads.
 */
package com.chinamobile.iot.onenet.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.chinamobile.iot.onenet.mqtt.protocol.MqttConnect;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttDisconn;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttHeader;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttMessage;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPingReq;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPubRec;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPubRel;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttPublish;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttSubscribe;
import com.chinamobile.iot.onenet.mqtt.protocol.MqttUnSubscribe;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.QoS;
import com.chinamobile.iot.onenet.mqtt.protocol.imp.Type;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class MqttClient {
    private String ip = "183.230.40.39";
    private int port = 6002;
    /**
     * Heartbeat alarm interval in milliseconds. The default of 300000 matches the 300-second
     * keep-alive set in the constructor, and because the field is static, connect(options) changes
     * it for every instance.
     */
    private static long keepAliveTime = 5 * 60 * 1000;

    private Socket socket;
    private boolean isConnect;

    /**
     * The queue is unbounded, so offer always succeeds and put never blocks; the sender thread is
     * its only consumer.
     */
    private LinkedBlockingQueue<MqttMessage> sendMessageQueue = new LinkedBlockingQueue<>();

    private MqttConnect mqttConnect;

    private MqttCallBack mCallBack;

    /**
     * Bound to the looper of the thread that builds the client, so initialize must be called on a
     * thread that has one, and every callback runs on that thread.
     */
    private Handler mHandler = new Handler();

    private Context mApplicationContext;

    private static MqttClient sInstance;

    /**
     * Replaces any earlier instance without disconnecting it.
     */
    public static void initialize(Context context, String ip, int port, String clientId, String username, String password) {
        sInstance = new MqttClient(context, ip, port, clientId, username, password);
    }

    public static MqttClient getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("必须先初始化MqttClient.innitialize()");
        }
        return sInstance;
    }

    /**
     * The username and password flags are always on; will, clean session and keep-alive can be
     * overridden later by connect(options).
     */
    private MqttClient(Context context, String ip, int port, String clientId, String username, String password) {
        this.mApplicationContext = context.getApplicationContext();
        this.ip = ip;
        this.port = port;

        this.mqttConnect = new MqttConnect();
        mqttConnect.setHasUsername(true);
        mqttConnect.setHasPassword(true);
        mqttConnect.setWillRetain(false);
        mqttConnect.setWillQoS(QoS.AT_MOST_ONCE);
        mqttConnect.setWill(false);
        mqttConnect.setCleanSession(true);
        mqttConnect.setReserved(false);
        mqttConnect.setKeepAlive(60 * 5);
        mqttConnect.setClientId(clientId);
        mqttConnect.setUsername(username);
        mqttConnect.setPassword(password);
    }

    public void connect() {
        // The CONNECT packet is queued before the threads exist, so it is the first packet the
        // sender writes.
        if (isConnect) return;

        try {
            sendMessageQueue.put(mqttConnect);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(new ConnectThread()).start();
    }

    public void connect(MqttConnectOptions connectOptions) {
        if (isConnect) return;

        mqttConnect.setWillRetain(connectOptions.isWillRetain());
        mqttConnect.setWillQoS(connectOptions.getWillQoS());
        mqttConnect.setWill(connectOptions.isWill());
        mqttConnect.setCleanSession(connectOptions.isCleanSession());
        mqttConnect.setKeepAlive(connectOptions.getKeepAlive());

        // Keep-alive is in seconds, so a value of 60 gives an alarm interval of 60000 ms.
        keepAliveTime = connectOptions.getKeepAlive() * 1000;

        try {
            sendMessageQueue.put(mqttConnect);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(new ConnectThread()).start();
    }

    public void disconnect() {
        // Cleared first so that the receiver, which fails once the socket closes, sees isConnect
        // as false and reports no connectionLost.
        isConnect = false;
        // 先清空待发队列再关闭socket：接收线程因socket关闭而退出时放入的DISCONNECT会让发送线程结束并回调disconnect
        sendMessageQueue.clear();

        if(null != socket){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                socket = null;
            }
        }
        // Stops the service whose receiver answers heartbeat broadcasts, which ends the PINGREQ
        // cycle.
        MqttService.stop(mApplicationContext);
    }

    public void setCallBack(MqttCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    private class ConnectThread implements Runnable {

        @Override
        public void run() {
            try {
                socket = new Socket(ip, port);
                // The sender and receiver threads start only after this pause, so queued packets
                // wait at least a second.
                Thread.sleep(1000);

                new Thread(new BackSend()).start();
                new Thread(new BackReceive()).start();
            } catch (IOException e1) {
                e1.printStackTrace();
                // Removing the queued CONNECT stops a later connect() from leaving a second copy
                // in the queue.
                sendMessageQueue.remove(mqttConnect);
                if (mCallBack != null) {
                    mHandler.post(new connectionLost(e1));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes queued packets one at a time until a DISCONNECT marker arrives, the socket field is
     * cleared, or a write fails.
     */
    private class BackSend implements Runnable {
        private Exception mException;

        @Override
        public void run() {
            DataOutputStream dos = null;
            try {
                // The stream is wrapped again on each pass, and socket is checked again, so a
                // disconnect that nulls it ends the loop after the next take returns.
                while (socket != null) {
                    dos = new DataOutputStream(socket.getOutputStream());
                    isConnect = true;

                    MqttMessage message = sendMessageQueue.take();
                    // A DISCONNECT taken from the queue is never written to the socket; it is the
                    // stop signal the receiver queues when it ends.
                    if(message.getMqttHeader().getType() == Type.DISCONNECT) {
                        if(mCallBack != null) {
                            mHandler.post(new disconnect());
                        }
                        break;
                    }else {
                        dos.write(message.getPacket());
                        dos.flush();
                    }
                }
            }catch (IOException e) {
                mException = e;

            }catch (InterruptedException e) {
                mException = e;

            }finally {
                // connectionLost is posted only for a failure while still connected, so a failure
                // after disconnect() or after the receiver has already ended stays silent.
                if (mException != null && mCallBack != null && isConnect) {
                    mHandler.post(new connectionLost(mException));
                }
                isConnect = false;
                if(dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads one packet at a time, posts each decoded packet to the callback, and answers the
     * packets that need a client reaction.
     */
    public class BackReceive implements Runnable {

        @Override
        public void run() {
            DataInputStream dis = null;
            try {
                while (socket != null) {
                    dis = new DataInputStream(socket.getInputStream());
                    isConnect = true;
                    byte[] recvPacket = readRecvPacket(dis);

                    // Null means the server closed the stream between packets, which ends the loop
                    // quietly.
                    if (recvPacket == null) {
                        break;
                    }else {
                        MqttMessage msg = MqttMessage.unPacket(recvPacket);

                        // Packets that unPacket cannot decode are dropped, and reading goes on.
                        if (msg == null) {
                            continue;
                        }
                        if (mCallBack != null) {
                            mHandler.post(new messageArrived(msg));
                        }

                        Type type = msg.getMqttHeader().getType();
                        // Each CONNACK starts MqttService, whose start command sends an immediate
                        // heartbeat and arms the alarm chain.
                        if(type == Type.CONNACK) {
                            MqttService.start(mApplicationContext.getApplicationContext());
                        }else if(type == Type.PINGRESP) {

                        }else if(type == Type.PUBREC) {
                            // Answers the second step of a QoS 2 publish: the PUBREL carries the
                            // same message id and QoS 1 in its header, as MQTT requires for that
                            // packet type.
                            MqttPubRel mqttPubRel = new MqttPubRel();
                            mqttPubRel.setMsgID(((MqttPubRec) msg).getMsgID());
                            mqttPubRel.getMqttHeader().setQos(QoS.AT_LEAST_ONCE);

                            // Queued behind any pending packets rather than written here, because
                            // the sender thread owns the output stream.
                            sendMessageQueue.offer(mqttPubRel);
                        }
                    }
                }
            } catch (IOException e) {
                // An EOFException from a stream that ends partway through a packet also lands
                // here.
                if (mCallBack != null && isConnect) {
                    mHandler.post(new connectionLost(e));
                }
            } finally {
                // Always queues the stop signal, so the sender thread blocked on take wakes, posts
                // the disconnect callback and exits.
                MqttDisconn mqttDisconn = new MqttDisconn();
                sendMessageQueue.offer(mqttDisconn);

                isConnect = false;
                if(dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 读取服务器返回数据包
     */
    private byte[] readRecvPacket(DataInputStream dataInputStream) throws IOException {
        // Returns null only when the stream ends before a packet starts; an end anywhere later
        // throws EOFException from readUnsignedByte or readFully.
        int b = dataInputStream.read();
        if (b == -1) {
            return null;
        }

        // 先读固定包头：类型字节与1到4字节的剩余长度（最高位为延续标志）
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(b);
        do {
            b = dataInputStream.readUnsignedByte();
            header.write(b);
        } while ((b & 0x80) != 0 && header.size() < 5);
        byte[] fixedHeader = header.toByteArray();
        int remainingLength = MqttHeader.decode(fixedHeader, 2).getRemainingLength();

        // 再按剩余长度读满一个报文，不与后面的报文相连
        byte[] recvPacket = Arrays.copyOf(fixedHeader, fixedHeader.length + remainingLength);
        // Blocks until exactly remainingLength bytes arrive, so a remaining length of 0 returns
        // just the fixed header.
        dataInputStream.readFully(recvPacket, fixedHeader.length, remainingLength);
        return recvPacket;
    }

    /**
     * Posted through mHandler so the callback runs on the handler thread; run checks mCallBack
     * again because it may change before the post runs.
     */
    private class connectionLost implements Runnable {
        private Exception mException;

        public connectionLost(Exception e) {
            mException = e;
        }

        @Override
        public void run() {
            if (mCallBack != null) {
                mCallBack.connectionLost(mException);
            }
        }
    }

    private class messageArrived implements Runnable {
        private MqttMessage mMessage;

        public messageArrived(MqttMessage msg) {
            mMessage = msg;
        }

        @Override
        public void run() {
            if (mCallBack != null) {
                mCallBack.messageArrived(mMessage);
            }
        }
    }

    private class disconnect implements Runnable {

        @Override
        public void run() {
            if (mCallBack != null) {
                mCallBack.disconnect();
            }
        }
    }

    /**
     * PINGREQ, PUBLISH, SUBSCRIBE and UNSUBSCRIBE all go through the same queue, so the sender
     * thread writes them in call order.
     */
    public void sendHeartbeat() {
        MqttPingReq mqttPingReq = new MqttPingReq();
        sendMessageQueue.offer(mqttPingReq);
    }

    public void sendMsg(MqttPublish mqttPublish) {
        sendMessageQueue.offer(mqttPublish);
    }

    public void subscribe(MqttSubscribe mqttSubscribe) {
        sendMessageQueue.offer(mqttSubscribe);
    }

    public void unsubscribe(MqttUnSubscribe mqttUnSubscribe) {
        sendMessageQueue.offer(mqttUnSubscribe);
    }

    /**
     * Action shared by the alarm PendingIntent and the service's heartbeat receiver.
     */
    public static final String ACTION_HEARTBEAT = "onenet.MQTT.intent.ACTION_HEARTBEAT";

    public void setupAlarm(Context context) {
        Intent intent = new Intent(ACTION_HEARTBEAT);
        // Request code 0 and FLAG_UPDATE_CURRENT make every call resolve to the same
        // PendingIntent, so repeated setups and cancelAlarm(context) all act on one alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        setupAlarm(context, keepAliveTime, pendingIntent);
    }
  
    public void setupAlarm(Context context, long timeIntervalMillis, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Cancelling first keeps only one alarm pending; the alarm is one-shot and is re-armed by
        // the heartbeat receiver after each firing.
        am.cancel(pendingIntent);
        // RTC_WAKEUP uses wall-clock time and wakes the device; with the default interval the
        // alarm fires 300000 ms from now.
        am.set(AlarmManager.RTC_WAKEUP, now + timeIntervalMillis, pendingIntent);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(ACTION_HEARTBEAT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        cancelAlarm(context, pendingIntent);
    }

    public void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
}
