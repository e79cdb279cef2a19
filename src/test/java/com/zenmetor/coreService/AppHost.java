package com.zenmetor.coreService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenmetor.guardian.XMPPMUCChatManager;
import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.HttpUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.Profile;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The part Android plays on a phone, done here for the start and the tests under Robolectric:
 * creates AxService and Paho's MqttService and registers their binders for bindService, hands
 * each intent started for AxService to its onStartCommand, and runs the main looper. The app's
 * own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Application app;
    protected AxService service;
    private MqttService mqttService;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        mqttService = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent()));
        service = Robolectric.setupService(AxService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AxService.class),
                service.onBind(new Intent()));
    }

    /** Runs the host in steps of 50 ms until done holds; false if timeoutMs passes first. */
    public boolean runUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (AxService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 0);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Stops what the service started, and clears the app's singletons, which outlive a test here. */
    @After
    public void stopHost() throws Exception {
        service.monitor.exit();
        service.disconnectFromMosquitto();
        if (service.mXmppMonitor != null) {
            service.mXmppMonitor.setXMPPPingStop();
        }
        service.mXMPPConn.XMPPDestroy();
        mqttService.onDestroy();
        if (DiskUtil.getDatabaseHelper() != null) {
            DiskUtil.getDatabaseHelper().close();
        }
        clear(DiskUtil.class, "mDatabaseHelper");
        clear(Parameter.class, "instance");
        clear(Profile.class, "instance");
        clear(HttpUtil.class, "instance");
        clear(XMPPMUCChatManager.class, "mInstance");
        Config.currentTabItem = 0;
    }

    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
