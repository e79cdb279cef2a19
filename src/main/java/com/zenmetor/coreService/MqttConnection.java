/*
 * Wraps one MqttAndroidClient and tracks its connection state in status, relaying arrived messages
 * to the listener given at construction. createConnection runs first to build the client and
 * attach an MqttCallbackHandler, addConnectionOption supplies the options connect passes on, and
 * connect only starts the attempt. setStatusSuccess records the outcome and keeps a host index and
 * retry count, persisted through Parameter as 'index:retry', while shouldCreateConnection tells
 * the owner when a new attempt is due.
 */
package com.zenmetor.coreService;

import android.content.Context;
import android.util.Log;

import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.Parameter;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConnection {

    private MqttConnectOptions conOpt = new MqttConnectOptions();
    private String clientHandle = null;
    private MqttAndroidClient client = null;
    private ConnectionStatus status = ConnectionStatus.NONE;
    /**
     * Zero until connect runs, so before the first attempt the elapsed time in isConnectingTimeout
     * is counted from the epoch.
     */
    private long connectTimeStamp = 0;
    public enum ConnectionStatus{
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
        NONE
    }

    private OnMessageArrivedListener listener = null;


    public interface OnMessageArrivedListener {
        void messageArrived(String topic, MqttMessage mqttMessage);

    }

    public MqttConnection(OnMessageArrivedListener listener) {
        this.listener = listener;
    }


    public void mqttMessageArrived(String topic, MqttMessage mqttMessage) {
        if (listener != null) {
            listener.messageArrived(topic, mqttMessage);
        }
    }

    /**
     * On a second call the existing client's resources are unregistered and a new client is built
     * for the given clientId and server.
     */
    public synchronized void createConnection(String clientId, String serverURI, int port, Context context) {
        final String clientSource = "tcp://" + serverURI + ":" + port;
        clientHandle = clientSource + "/" + clientId;
        Log.i(this.getClass().getCanonicalName(), "MqttClient create connect:" + clientHandle);
        if (client != null) {
            try {
                client.unregisterResources();
            } catch (Exception e) {
                Log.e(this.getClass().getCanonicalName(),
                    "Failed to disconnect the client with the handle " + clientHandle, e);
            }
        }
        // create a client handle
        client = new MqttAndroidClient(context, clientSource, clientId);
        // The handler keeps this connection weakly, so the client's callbacks do not keep it
        // alive.
        client.setCallback(new MqttCallbackHandler(this));
    }


    private MqttConnectOptions connOptions;

    public void addConnectionOption(MqttConnectOptions connectOptions) {
        connOptions = connectOptions;
    }

    /**
     * Connects to the Mqtt Server using the provided connection options and
     * connect callbacks
     * */
    public synchronized boolean connect(IMqttActionListener conListener) {

        boolean success = false;
        Log.i(this.getClass().getCanonicalName(), "try to connect to Mqtt Server");
        try {
            // Status and timestamp are set before the call so shouldCreateConnection sees an
            // attempt in progress; true means the request was issued, not that the broker accepted
            // it.
            status = ConnectionStatus.CONNECTING;
            connectTimeStamp = System.currentTimeMillis();
            client.connect(connOptions, null, conListener);
            success = true;
            Log.i(this.getClass().getCanonicalName(), "MqttClient connect");
        }
        catch (MqttException e) {
            status = ConnectionStatus.ERROR;
            Log.e(this.getClass().getCanonicalName(), "Failed to reconnect the client with the handle "
                    + clientHandle, e);
        }
        return success;
    }

    public boolean isConnectingTimeout() {
        boolean connTimeout = ( System.currentTimeMillis() - connectTimeStamp) > Config.MqttConnectTimeout;
        return connTimeout;
    }

    /**
     * validate if create MQTT connection is OK
     * */
    public boolean shouldCreateConnection() {
        // An attempt still not CONNECTED after the timeout is marked ERROR, so e.g. a CONNECTING
        // status older than Config.MqttConnectTimeout lets a new connection be created;
        // DISCONNECTING also allows one.
        if (isConnectingTimeout() && status != ConnectionStatus.CONNECTED) {
            status = ConnectionStatus.ERROR;
        }
        return status != ConnectionStatus.CONNECTING && status != ConnectionStatus.CONNECTED;
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        this.status = connectionStatus;
    }

    public void setStatusSuccess(boolean isSuccess) {

        // The stored string yields index and retry; -1 from either getter, or an index past the
        // host list, falls back to 0.
        int mqttIndex = Parameter.getInstance().getMqttConnIndex(Parameter.getInstance().getMqttConn());
        int mqttRetry = Parameter.getInstance().getMqttConnRetry(Parameter.getInstance().getMqttConn());
        if (-1 == mqttIndex || mqttIndex >= Parameter.getInstance().getMqttHosts().size()) mqttIndex = 0;
        if (-1 == mqttRetry) mqttRetry = 0;


        if (isSuccess) {
            mqttRetry = 0;
            changeConnectionStatus(ConnectionStatus.CONNECTED);
        } else {
            // Failures add to retry until it reaches Config.MqttConnRetry, then move to the next
            // index with retry 0; with a limit of 3 and two hosts, a failure at 0:3 gives 1:0,
            // four more give 2:0, and the clamp above turns index 2 back to 0 on the next call.
            if (mqttRetry < Config.MqttConnRetry) {
                mqttRetry += 1;
            } else {
                if (mqttIndex < Parameter.getInstance().getMqttHosts().size()) {
                    mqttIndex += 1;
                    mqttRetry = 0;
                } else {
                    mqttIndex = 0;
                    mqttRetry = 0;
                }
            }
            changeConnectionStatus(ConnectionStatus.ERROR);
            // Every failure also disconnects, which nulls the client, so createConnection must run
            // again before the next connect.
            disconnect();
        }
        String mqttConn = String.valueOf(mqttIndex) + ":" + String.valueOf(mqttRetry);
        Parameter.getInstance().setMqttConn(mqttConn);
        // The counters are written to the parameter file after every success and failure.
        Parameter.getInstance().save(DiskUtil.getParameterFilePath());
    }


    public boolean isConnected() {
        return status == ConnectionStatus.CONNECTED;
    }

    public boolean isErrorOrDisconnected() {
        return status == ConnectionStatus.ERROR || status == ConnectionStatus.DISCONNECTED;
    }

    public boolean isIdle() {
        return status == ConnectionStatus.NONE;
    }



    public String handle() {
        return clientHandle;

    }

    /**
     * @return the MQTT Client
     */
    public MqttAndroidClient getClient() {
        return client;
    }

    /**
     * Resources are unregistered before the disconnect, and client becomes null even when that
     * throws; status is left unchanged.
     */
    public synchronized void disconnect() {
        if (client != null) {
            try {
                client.unregisterResources();
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (MqttException e) {
                Log.e(this.getClass().getCanonicalName(),
                        "Failed to disconnect the client with the handle " + clientHandle, e);
            }
            client = null;
        }
    }

}
