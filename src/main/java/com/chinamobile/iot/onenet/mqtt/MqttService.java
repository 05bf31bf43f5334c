/*
 * Keeps the heartbeat running while the client is connected. Each start command broadcasts the
 * heartbeat action, and the receiver registered for that action sends a PINGREQ through the
 * MqttClient singleton and re-arms the alarm, whose next firing repeats the cycle. The receiver
 * lives from onCreate to onDestroy.
 */
package com.chinamobile.iot.onenet.mqtt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class MqttService extends Service {
    private MqttClient client;
    private HeartBeatReceiver mHeartbeatReceiver = new HeartBeatReceiver();

    public static void start(Context context) {
        Intent intent = new Intent(context, MqttService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, MqttService.class);
        context.stopService(intent);
    }

    public MqttService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance throws unless initialize has already run in this process, including when the
        // system recreates this sticky service.
        client = MqttClient.getInstance();
        mHeartbeatReceiver.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent i = new Intent(MqttClient.ACTION_HEARTBEAT);
        // Every start sends one heartbeat at once, so each repeated CONNACK adds an extra PINGREQ.
        sendBroadcast(i);

        // Sticky, so the system may recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHeartbeatReceiver.unregister(this);
        super.onDestroy();
    }

    private class HeartBeatReceiver extends BroadcastReceiver {
        public void register(Context context) {
            IntentFilter filter = new IntentFilter(MqttClient.ACTION_HEARTBEAT);
            context.registerReceiver(this, filter);
        }

        public void unregister(Context context)
        {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            client.sendHeartbeat();
            client.setupAlarm(context);

        }
    }
}
