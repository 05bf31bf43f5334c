/*
 * A test callback that stores every packet, every lost-connection exception and a count of
 * disconnects, and lets tests block until something arrives. waitFor idles the Robolectric main
 * Looper, so callbacks posted to the main thread run on the test thread. It then checks the
 * condition every 20 ms until TIMEOUT_MS runs out. await builds on waitFor and removes what it
 * returns, so two awaits of the same type consume two separate packets.
 */
package com.chinamobile.iot.onenet.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chinamobile.iot.onenet.mqtt.protocol.MqttMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 记录回调的测试辅助类，等待时不断空转主线程Looper以执行投递的回调
 */
public class CallbackRecorder implements MqttCallBack {
    /**
     * Upper bound for each wait in milliseconds. A timeout shows up as an AssertionError naming
     * what was awaited.
     */
    static final long TIMEOUT_MS = 10000;

    final List<MqttMessage> messages = new ArrayList<>();
    final List<Exception> lost = new ArrayList<>();
    int disconnects;

    @Override
    public void messageArrived(MqttMessage message) {
        messages.add(message);
    }

    @Override
    public void connectionLost(Exception e) {
        lost.add(e);
    }

    @Override
    public void disconnect() {
        disconnects++;
    }

    /**
     * 等待并取出第一条该类型的报文，超时抛出AssertionError
     */
    <T extends MqttMessage> T await(Class<T> type) {
        // The wait only proves a matching message exists. The loop below then takes the earliest
        // one and removes it, so a later await of the same type waits for a new packet.
        waitFor(() -> messages.stream().anyMatch(type::isInstance), type.getSimpleName());
        for (MqttMessage message : messages) {
            if (type.isInstance(message)) {
                messages.remove(message);
                return type.cast(message);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * 有限次地空转主线程Looper直到条件成立
     */
    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // idle runs every task already posted to the main Looper; the recorder's lists only
            // change when those tasks run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + what + " within " + TIMEOUT_MS + " ms");
    }
}
