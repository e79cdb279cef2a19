/*
 * Relays Paho client events to one MqttConnection: a lost connection is reported as a failed
 * attempt, and each arrived message is passed on toward the connection's listener. The connection
 * is held weakly, so once it is collected, events are dropped silently.
 */
package com.zenmetor.coreService;

import android.util.Log;

import java.lang.ref.WeakReference;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Handle message call back, pass message received to upper level
 * */
public class MqttCallbackHandler implements MqttCallback {

    private WeakReference<MqttConnection> conn;

    /**
     * Creates an <code>MqttCallbackHandler</code> object
     * @param conn The Connection
     */
    public MqttCallbackHandler(MqttConnection conn) {
        this.conn = new WeakReference<MqttConnection>(conn);
    }

    @Override
    public void connectionLost(Throwable cause) {
        if (conn != null && conn.get() != null) {
            // setStatusSuccess(false) advances the stored retry and host counters and disconnects
            // the client.
            conn.get().setStatusSuccess(false);
            Log.i(this.getClass().getCanonicalName(), "connection lost:" + cause.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (conn != null && conn.get() != null) {
            conn.get().mqttMessageArrived(topic, message);
            Log.i(this.getClass().getCanonicalName(), "message arraivaed");
        }
    }

    /**
     * Delivery confirmations for published messages are ignored.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

}
