package com.zenmetor.coreService;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmetor.guardian.LoginActivity;
import com.zenmetor.guardian.MainActivity;
import com.zenmetor.guardian.R;
import com.zenmetor.guardian.XMPPMUCChatManager;
import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.HttpUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.Profile;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

import org.eclipse.paho.android.service.MqttService;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The part Android plays on a phone, done here for the start and the tests under Robolectric:
 * creates AxService and Paho's MqttService and registers their binders for bindService, hands
 * each intent started for AxService to its onStartCommand, and runs the main looper. The app's
 * own classes do the rest. Pictures are decoded and drawn as on a phone (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
    protected Application app;
    protected AxService service;
    private MqttService mqttService;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        mqttService = Robolectric.setupService(MqttService.class);
        bind(MqttService.class, mqttService.onBind(new Intent()));
        service = Robolectric.setupService(AxService.class);
        bind(AxService.class, service.onBind(new Intent()));
    }

    private void bind(Class<?> type, IBinder binder) {
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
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

    /** Starts the activity the app asked for last, as Android would; null when it asked for none. */
    public <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Starts the activity caller asked a result of, lets user act on it, then hands its result
     * back to caller, as Android would.
     */
    public <T extends Activity> T answer(Activity caller, Class<T> type, Consumer<T> user) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity();
        T screen = Robolectric.buildActivity(type, request.intent).setup().get();
        user.accept(screen);
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /** Logs in through LoginActivity's form, as a user does, and opens the MainActivity it starts. */
    public ActivityController<MainActivity> login(String phone, String password) throws InterruptedException {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.phonenumber)).setText(phone);
        ((EditText) login.get().findViewById(R.id.login_password)).setText(password);
        login.get().findViewById(R.id.btnCheckIn).performClick();
        if (!runUntil(30000, () -> login.get().isFinishing())) {
            return null;
        }
        login.pause().stop().destroy();
        // a screen change takes a moment on a phone too: the login screen's XMPP session is
        // dropped before the main screen binds and logs in again
        runUntil(5000, () -> xmppConnection() == null);
        return startNext(MainActivity.class);
    }

    private XMPPConnection xmppConnection() {
        try {
            Field f = service.mXMPPConn.getClass().getDeclaredField("mConnection");
            f.setAccessible(true);
            return (XMPPConnection) f.get(service.mXMPPConn);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the service's XMPP connection is up and logged in. */
    public boolean xmppLoggedIn() {
        XMPPConnection connection = xmppConnection();
        return connection != null && connection.isAuthenticated();
    }

    /** The texts of the shown views under view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the clickable view that holds the text. */
    public static boolean tap(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stops what the service started, and clears the app's singletons, which outlive a test here. */
    @After
    public void stopHost() throws Exception {
        service.monitor.exit();
        if (service.mqConn != null) {
            service.mqConn.disconnect();
        }
        if (service.mXmppMonitor != null) {
            service.mXmppMonitor.setXMPPPingStop();
        }
        service.mXMPPConn.XMPPDestroy();
        mqttService.onDestroy();
        if (DiskUtil.getDatabaseHelper() != null) {
            DiskUtil.getDatabaseHelper().close();
        }
        // a thread of this test that runs on must find neither its account nor its screens
        new File(DiskUtil.getParameterFilePath()).delete();
        clear(EventBus.class, "defaultInstance");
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
