/*
 * Runs as a long-lived Android service that links bound UI screens to an XMPP chat connection, an
 * MQTT push subscription, HTTP data pulls and a local SQLite store. Screens bind through
 * mMessenger and send request codes to IncomingHandler, which mostly starts XMPPMonitor tasks on
 * new threads. Results come back through Utils.MyCallBack instances, which send a fresh Message to
 * every Messenger in the shared mClients list. MQTT pushes reach messageArrived, which posts a
 * notification, pulls new records over HTTP into the database and tells the screens to reload.
 * onCreate must run before any of this, because it opens the database, builds mXMPPConn and starts
 * the image-download, record-cleanup and MQTT-monitor loops; onDestroy stops those loops and
 * starts the service again.
 */
package com.zenmetor.coreService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenmetor.guardian.AttendanceActivity;
import com.zenmetor.guardian.ExaminationActivity;
import com.zenmetor.guardian.HomeworkActivity;
import com.zenmetor.guardian.InformationActivity;
import com.zenmetor.guardian.InteractiveActivity;
import com.zenmetor.guardian.LoginActivity;
import com.zenmetor.guardian.MainActivity;
import com.zenmetor.guardian.R;
import com.zenmetor.guardian.Utils;
import com.zenmetor.guardian.XMPPConnManager;
import com.zenmetor.guardian.XMPPMUCChatManager;
import com.zenmetor.util.ChatEntity;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.Config;
import com.zenmetor.util.ContactEntity;
import com.zenmetor.util.DatabaseHelper;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.HistoryLoadEntity;
import com.zenmetor.util.HttpUtil;
import com.zenmetor.util.MUCChatEntity;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UINotifyType;
import de.greenrobot.event.EventBus;
import com.zenmetor.util.exceptionhandler.MyCrashHandler;
import com.zenmetor.widget.AlarmReceiver;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing MqttConnection.OnMessageArrivedListener lets the MQTT connection built in
 * MqttMonitor.run deliver each push to messageArrived, since the service passes itself to
 * createConnection.
 */
public class AxService extends Service implements MqttConnection.OnMessageArrivedListener {
    /**
     * Opened in onCreate on "newdatabase.db" and used by imageDownListener to record image paths;
     * the chat callbacks below write through DiskUtil's helper instead.
     */
    SQLiteDatabase db;
    /**
     * Registered as the packet callback of mXMPPConn in onCreate; only resultMaps does work, and
     * it is where an incoming one-to-one chat packet is delivered, stored and counted.
     */
    private Utils.MyCallBack mXMPPPackCallBack = new Utils.MyCallBack() {

        @Override
        public void resultMaps(int what, HashMap<String, String> strMaps) {
            Intent i = new Intent(AxService.this, MainActivity.class);
            i.putExtra("interactive", "interactive");
            // The packet map supplies body, from and date; the receiver is the logged-in user, and
            // both isMine and isRead are 0, so the stored row counts as unread.
            ChatEntity item = new ChatEntity(strMaps.get("body"),
                    "high tech school", "grade 2", strMaps.get("from"),
                    Parameter.getInstance().getUserName(),
                    strMaps.get("date"), 0, 0);
            // Each client gets its own Message from Message.obtain, because a Message handed to
            // one Messenger belongs to that target's queue and cannot be sent again.
            for (Messenger m : mClients) {
                Message msg;
                try {
                    msg = Message.obtain(null, Config.OF_RECV_CHAT);
                    Bundle b = new Bundle();
                    b.putSerializable("chatentity", item);
                    msg.setData(b);
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            System.out.println("++++++++From:" + strMaps.get("from")
                    + " Receive:" + strMaps.get("body"));
            // The chat is persisted only when DiskUtil has a helper and it yields a writable
            // database; otherwise screens still receive it, but nothing is stored.
            if (DiskUtil.getDatabaseHelper() != null) {
                SQLiteDatabase db = DiskUtil.getDatabaseHelper().getWriteDB();
                if (db != null) {
                    // Bound arguments let SQLite take the chat text as-is, so quotes or semicolons
                    // in the message cannot break the statement.
                    db.execSQL("INSERT INTO ofChatHistory (school_name,grade_name,sender_name,receiver_name,chat_content,create_date,is_mine,is_read) VALUES (?,?,?,?,?,?,?,?);",
                            new Object[]{
                                    item.getSchoolName(),
                                    item.getGradeName(),
                                    item.getSenderName(),
                                    item.getReceiverName(),
                                    item.getChatContent(),
                                    item.getCreateDate(),
                                    item.getIsMine(),
                                    item.getIsRead()});
                }
            }

            // After storing, two counting tasks run on separate threads: the unread count for this
            // sender and the total unread count for the user. Their results can arrive in either
            // order, and each is followed by InterActiveReadyCommand.
            XMPPMonitor m = new XMPPMonitor(mXMPPConn,
                    XMPPMonitor.XMPPTask.GETNOREADCHATSCOUNT);
            m.setChatUser(strMaps.get("from"));
            m.setCallBack(new Utils.MyCallBack() {

                @Override
                public void resultList(int what, List<String> strList) {

                }

                @Override
                public void resultMaps(int what, HashMap<String, String> strMaps) {

                }

                @Override
                public void resultMapList(int what,
                                          List<HashMap<String, String>> strMapList) {

                }

                @Override
                public void result(int what, String str) {

                }

                @Override
                public void result(int what, int count) {
                    for (Messenger m : mClients) {
                        Message msg;
                        try {
                            msg = Message.obtain(null, Config.OF_RECV_GET_NOREAD_CHATS_COUNT);
                            Bundle b = new Bundle();
                            b.putInt("noreadchatcount", count);
                            // strMaps here is the parameter of the enclosing resultMaps, so the
                            // count is tagged with the sender of the packet that triggered the
                            // query.
                            b.putString("from", strMaps.get("from"));
                            msg.setData(b);
                            m.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // When no screen is bound, sendCommandToUI posts the command on EventBus
                    // instead, so the interactive view can still refresh.
                    sendCommandToUI(Config.InterActiveReadyCommand);
                }

            });
            new Thread(m).start();

            m = new XMPPMonitor(mXMPPConn,
                    XMPPMonitor.XMPPTask.GETALLNOREADCHATSCOUNT);
            m.setChatUser(Parameter.getInstance().getUserName());
            m.setCallBack(new Utils.MyCallBack() {

                @Override
                public void resultList(int what, List<String> strList) {

                }

                @Override
                public void resultMaps(int what, HashMap<String, String> strMaps) {

                }

                @Override
                public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                }

                @Override
                public void result(int what, String str) {

                }

                @Override
                public void result(int what, int count) {
                    for (Messenger m : mClients) {
                        Message msg;
                        try {
                            msg = Message.obtain(null, Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT);
                            Bundle b = new Bundle();
                            b.putInt("noreadchatcount", count);
                            msg.setData(b);
                            m.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    sendCommandToUI(Config.InterActiveReadyCommand);
                }

            });
            new Thread(m).start();
        }

        @Override
        public void resultList(int what, List<String> strList) {

        }

        @Override
        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

        }

        @Override
        public void result(int what, String str) {

        }

        @Override
        public void result(int what, int count) {

        }
    };

    /**
     * Handles an MQTT push in three steps: choose the screen to open, show a notification with the
     * payload text, then pull fresh records over HTTP on a worker thread so the MQTT callback
     * thread is not held by network work.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        Notification n = new Notification();
        // Stays "attendance" for the final else and also for the "Message" branch, so
        // InteractiveActivity is opened with datatype "attendance".
        String type = "attendance";
        Intent intent;
        // The payload bytes are decoded with the platform default charset, and the whole text is
        // both matched against keywords and shown in the notification.
        String strNotification = new String(mqttMessage.getPayload());
        // The keywords are checked in this order, and the first one found decides; a payload
        // containing both the first and the second keyword opens HomeworkActivity with datatype
        // "homework".
        if (strNotification.contains("作业")) {
            type = "homework";
            intent = new Intent(AxService.this, HomeworkActivity.class);
        } else if (strNotification.contains("成绩")) {
            type = "score";
            intent = new Intent(AxService.this, ExaminationActivity.class);
        } else if (strNotification.contains("通知")) {
            type = "info";
            intent = new Intent(AxService.this, InformationActivity.class);
        } else if (strNotification.contains("Message")) {
            intent = new Intent(AxService.this, InteractiveActivity.class);
        } else {
            intent = new Intent(AxService.this, AttendanceActivity.class);
        }
        intent.putExtra("datatype", type);

        n.icon = R.drawable.notify_icon;
        n.tickerText = "安心校园";
        // Stamps the notification ten seconds after the current time, for example 1,000,000 ms
        // becomes 1,010,000 ms.
        n.when = System.currentTimeMillis() + 10000;
        // FLAG_AUTO_CANCEL removes the notification when it is tapped, and DEFAULT_SOUND plays the
        // system notification sound.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults |= Notification.DEFAULT_SOUND;

        // A custom layout shows the app icon, a fixed title and the full payload text, and
        // replaces the standard notification view.
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notify_remote_view);
        remoteView.setImageViewResource(R.id.image, R.drawable.app_icon_guardian);
        remoteView.setTextViewText(R.id.text, strNotification);
        remoteView.setTextViewText(R.id.title, "安心校园");
        n.contentView = remoteView;
        // NEW_TASK is required because a Service has no activity task to start into;
        // RESET_TASK_IF_NEEDED brings an existing task to its initial state.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        n.contentIntent = contentIntent;

        NotificationManager mnotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification id 0 is used for every push, so a new push replaces the one still showing
        // instead of stacking.
        mnotiManager.notify(0, n);

        Log.i("MessageService", "received message:" + strNotification);

        //pull data base on URL.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // onSuccess receives the pulled records as a JSONArray of objects, each with
                    // "type" and "id"; onFailed re-authenticates instead.
                    HttpUtil.getInstance().getResponse(AxService.this, new HttpUtil.IHttpListener() {

                        @Override
                        public void onSuccess(Object data) {
                            //check ID
                            if (data != null) {
                                JSONArray arrayJson = (JSONArray) data;
                                for (int index = 0; index < arrayJson.length(); index++) {
                                    try {
                                        JSONObject objectJson = arrayJson.getJSONObject(index);
                                        String type = objectJson.getString("type");
                                        // An object is inserted only if its id is not already
                                        // stored under its type, so pulling the same batch twice
                                        // adds nothing the second time and sends no reload
                                        // command.
                                        if (!mDBImpl.isAlreadyExistsByID(AxService.this, type, objectJson.getString("id"))) {
                                            mDBImpl.addRecord(AxService.this, objectJson, type);

                                            // the open list of this kind of record reloads
                                            sendCommandToUI("attendance".equals(type) ? Config.AttendanceReadyCommand
                                                    : "homework".equals(type) ? Config.HomeworkReadyCommand
                                                    : "exam".equals(type) ? Config.ScoreReadyCommand : Config.InfoReadyCommand);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed element is skipped, and the rest of the
                                        // array is still processed.
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Log.e(AxService.this.getClass().getCanonicalName(), "Invalid json");
                            }
                        }

                        @Override
                        public void onFailed(Object data) {
                            // A failed pull triggers a new auth with the saved credentials; the
                            // pull itself is not retried here and waits for the next push.
                            HttpUtil.getInstance().auth(AxService.this, Parameter.getInstance().getUserName(),
                                    Parameter.getInstance().getPassword());
                        }
                    });
                } catch (Exception e) {
                    // Catches anything that getResponse throws while it runs on this thread and
                    // logs it, so the worker thread ends without crashing the service.
                    Log.e(AxService.this.getClass().getCanonicalName(), "Invalid json from server:" + e.getMessage());
                }
            }

        }).start();
    }

    /**
     * Registered with mXMPPConn as its connection callback; every string result, whatever its what
     * code, is forwarded to all clients as OF_RECV_LOGON under the key "str", because the switch
     * has only a default branch.
     */
    private Utils.MyCallBack mXMPPConnCallBack = new Utils.MyCallBack() {

        @Override
        public void resultMaps(int what, HashMap<String, String> strMaps) {

        }

        @Override
        public void resultList(int what, List<String> strList) {

        }

        @Override
        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

        }

        @Override
        public void result(int what, String s) {
            switch (what) {
                default:
                    for (Messenger m : mClients) {
                        Message msg;
                        try {
                            msg = Message.obtain(null, Config.OF_RECV_LOGON);
                            Bundle b = new Bundle();
                            b.putString("str", s);
                            msg.setData(b);
                            m.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        @Override
        public void result(int what, int count) {
        }

    };

    /**
     * Shared by the GETCHATS and GETMOREHIS tasks, and split by what. For OF_TO_GET_CHATS each row
     * goes out as its own message; for OF_TO_GET_MORE_HIS_CHATS the whole page goes as one list.
     * For example, 3 rows and 2 bound screens give 6 messages in the first case and 2 in the
     * second.
     */
    private Utils.MyCallBack mDBGetChatsCallBack = new Utils.MyCallBack() {

        @Override
        public void resultMaps(int what, HashMap<String, String> strMaps) {

        }

        @Override
        public void resultList(int what, List<String> strList) {

        }

        @Override
        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {
            switch (what) {
                case Config.OF_TO_GET_CHATS:
                    //response chat items one by one.
                    if (strMapList == null || strMapList.size() == 0) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("manualLogin", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    for (Messenger m : mClients) {
                        // Replacing null with an empty list keeps the inner loop from throwing
                        // when there are no rows.
                        if (strMapList == null) strMapList = new ArrayList<HashMap<String, String>>();
                        for (HashMap<String, String> s : strMapList) {
                            Message msg;
                            try {
                                // "ismine" and "isread" must be decimal strings. A missing or
                                // non-numeric value throws NumberFormatException, which the
                                // RemoteException handler does not catch.
                                ChatEntity chatEntity = new ChatEntity(s.get("chatcontent"), "high tech school",
                                        "grade 2", s.get("sender"), s.get("receiver"),
                                        s.get("createdate"), Integer.valueOf(s.get("ismine")), Integer.valueOf(s.get("isread")));
                                msg = Message.obtain(null, Config.OF_RECV_GET_CHATS);
                                Bundle b = new Bundle();
                                b.putSerializable("chatentitys", chatEntity);
                                msg.setData(b);
                                m.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case Config.OF_TO_GET_MORE_HIS_CHATS:
                    if (strMapList == null || strMapList.size() == 0) {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("manualLogin", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    for (Messenger m : mClients) {
                        if (strMapList == null) strMapList = new ArrayList<HashMap<String, String>>();
                        List<ChatEntity> itemList = new ArrayList<ChatEntity>();
                        for (HashMap<String, String> s : strMapList) {
                            ChatEntity chatEntity = new ChatEntity(s.get("chatcontent"), "high tech school",
                                    "grade 2", s.get("sender"), s.get("receiver"),
                                    s.get("createdate"), Integer.valueOf(s.get("ismine")), Integer.valueOf(s.get("isread")));
                            itemList.add(chatEntity);
                        }
                        Message msg = Message.obtain(null, Config.OF_RECV_GET_MORE_HIS_CHATS);
                        Bundle b = new Bundle();
                        // The cast holds because itemList was created as an ArrayList, and
                        // putSerializable needs a Serializable type rather than List.
                        b.putSerializable("chatentitys", (ArrayList<ChatEntity>) itemList);
                        msg.setData(b);
                        try {
                            m.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                // The history branch reaches default, which only breaks.
                default:
                    break;
            }
        }

        @Override
        public void result(int what, String str) {

        }

        @Override
        public void result(int what, int str) {

        }

    };

    /**
     * Attached by OF_TO_CREATE_CHAT to each chat it creates. Every incoming message, or delivery
     * receipt, goes to all screens and is stored with isMine 0 and isRead 1, dated at arrival time
     * rather than taken from the packet.
     */
    private MessageListener mXMPPMsgListener = new MessageListener() {

        @Override
        public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
            boolean isReceipt = false;
            if (message.toXML().toString().indexOf("received") > 0) {
                isReceipt = true;
                Log.i("Chat", "receiver is received.");
            }
            ChatEntity item = new ChatEntity(isReceipt ? "received" : message.getBody(),
                    "high tech school", "grade 2", message.getFrom(),
                    message.getTo(), CommonFunction.getCurDateToStr(), 0, 1);
            for (Messenger m : mClients) {
                Message msg;
                try {
                    msg = Message.obtain(null, Config.OF_RECV_CHAT);
                    Bundle b = new Bundle();
                    b.putSerializable("chatentity", item);
                    msg.setData(b);
                    m.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // stored once, whether no screen or several are bound
            System.out.println("++++++++Recv msg:" + message.getBody());
            if (DiskUtil.getDatabaseHelper() != null) {
                SQLiteDatabase db = DiskUtil.getDatabaseHelper().getWriteDB();
                if (db != null) {
                    db.execSQL("INSERT INTO ofChatHistory (school_name,grade_name,sender_name,receiver_name,chat_content,create_date,is_mine,is_read) VALUES (?,?,?,?,?,?,?,?);",
                            new Object[]{
                                    item.getSchoolName(),
                                    item.getGradeName(),
                                    item.getSenderName(),
                                    item.getReceiverName(),
                                    item.getChatContent(),
                                    item.getCreateDate(),
                                    item.getIsMine(),
                                    item.getIsRead()});
                }
            }
        }
    };

    /**
     * Static, and holding the service only through a WeakReference, so a queued Message cannot
     * keep a destroyed service alive. It runs on the thread that built it, so each slow request
     * becomes an XMPPMonitor task on a new thread and the handler returns at once.
     */
    static class IncomingHandler extends Handler {
        WeakReference<AxService> mService;

        public IncomingHandler(AxService service) {
            mService = new WeakReference<AxService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The client must put its own Messenger in replyTo, because that is where every
                // later broadcast is sent; registering also starts a LOGIN task that has no
                // account and no callback.
                case Config.REG_CLIENT:
                    mService.get().mClients.add(msg.replyTo);
                    XMPPMonitor m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.LOGIN);
                    new Thread(m).start();
                    Log.i(mService.get().getClass().getCanonicalName(), "UI connected");
                    break;
                case Config.UNREG_CLIENT:
                    // Unregistering removes the client and runs LOGOUT, however many other clients
                    // are still bound.
                    mService.get().mClients.remove(msg.replyTo);
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.LOGOUT);
                    new Thread(m).start();
                    Log.i(mService.get().getClass().getCanonicalName(), "UI disconnected");
                    break;
                // On OF_RECV_CONNECTED, an invitation listener is added to the live connection;
                // every other result code except disconnect is ignored.
                case Config.OF_TO_CONNECT:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.CONNECT);
                    m.setCallBack(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {

                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                        }

                        @Override
                        public void result(int what, String s) {
                            switch (what) {
                                case Config.OF_RECV_CONNECTED:
                                    // Checked again because this callback runs later on a worker
                                    // thread, when the connection may already be gone.
                                    if (mService.get() != null && mService.get().mXMPPConn.getConnection() != null) {
                                        MultiUserChat.addInvitationListener(mService.get().mXMPPConn.getConnection(), new InvitationListener() {
                                            @Override
                                            public void invitationReceived(XMPPConnection conn, String room,
                                                                           String inviter, String reason, String password,
                                                                           org.jivesoftware.smack.packet.Message message) {
                                                // The room, the password and the user's own name as
                                                // nickname are kept in the XMPPMUCChatManager
                                                // singleton, and screens get OF_RECV_CREATE_MUC_CHAT
                                                // with no data.
                                                XMPPMUCChatManager.MUCChatData data = new XMPPMUCChatManager.MUCChatData();
                                                data.MUCChatName = Parameter.getInstance().getUserName();
                                                data.MUCChatPass = password;
                                                data.MUCRoomService = room;
                                                XMPPMUCChatManager.getInstance().setMUCChatData(data);
                                                for (Messenger m : mService.get().mClients) {
                                                    Message msg = Message.obtain(null, Config.OF_RECV_CREATE_MUC_CHAT);
                                                    try {
                                                        m.send(msg);
                                                    } catch (RemoteException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case Config.OF_RECV_DISCONNECTED:
                                    for (Messenger m : mService.get().mClients) {
                                        Message msg;
                                        try {
                                            // The disconnect is forwarded under its own what code
                                            // with the reason text in "str", then falls through to
                                            // default, which only breaks.
                                            msg = Message.obtain(null, what);
                                            Bundle b = new Bundle();
                                            b.putString("str", s);
                                            msg.setData(b);
                                            m.send(msg);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void result(int what, int count) {

                        }

                    });
                    new Thread(m).start();
                    break;
                case Config.OF_TO_DISCONNECT:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.DISCONNECT);
                    new Thread(m).start();
                    break;
                // The outgoing ChatEntity comes from the "chatentity" extra. resultMaps echoes the
                // sent message back to every screen with isMine and isRead set to 1, and
                // result(String) forwards status text; both reuse the what code the task reports.
                case Config.OF_TO_SEND:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.SEND);
                    ChatEntity item = (ChatEntity) msg.getData().getSerializable("chatentity");
                    m.setChatContent(item);
                    m.setCallBack(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {
                            // An empty or null map means there is nothing to echo, so no screen
                            // gets a message.
                            if (strMaps == null || strMaps.size() == 0) return;
                            ChatEntity item = new ChatEntity(strMaps.get("body"),
                                    "high tech school", "grade 2", strMaps.get("from"),
                                    strMaps.get("to"), CommonFunction.getCurDateToStr(),
                                    1, 1);
                            for (Messenger m : mService.get().mClients) {
                                Message msg;
                                try {
                                    msg = Message.obtain(null, what);
                                    Bundle b = new Bundle();
                                    b.putSerializable("chatentity", item);
                                    msg.setData(b);
                                    m.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                        }

                        @Override
                        public void result(int what, String str) {
                            for (Messenger m : mService.get().mClients) {
                                Message msg;
                                try {
                                    msg = Message.obtain(null, what);
                                    Bundle b = new Bundle();
                                    b.putString("str", str);
                                    msg.setData(b);
                                    m.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void result(int what, int count) {

                        }

                    });
                    new Thread(m).start();

                    break;
                // msg.obj must be a Utils.XMPPAccount; its name and password are given to a LOGIN
                // task whose result decides whether the ping monitor is rebuilt.
                case Config.OF_TO_LOGIN:
                    Utils.XMPPAccount account = (Utils.XMPPAccount) msg.obj;
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.LOGIN);
                    m.setAccount(account.getUserName(), account.getPassword());
                    m.setCallBack(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {

                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                        }

                        @Override
                        public void result(int what, String s) {
                            switch (what) {
                                case Config.OF_RECV_LOGON:
                                    //rebuild ping monitor based on the result.
                                    if (mService.get().mXmppMonitor != null) mService.get().mXmppMonitor.setXMPPPingStop();
                                    mService.get().mXmppMonitor = new XMPPMonitor(mService.get().mXMPPConn,
                                            XMPPMonitor.XMPPTask.PING);
                                    mService.get().mXmppMonitor.setCallBack(new Utils.MyCallBack() {

                                        @Override
                                        public void resultMaps(int what, HashMap<String, String> strMaps) {
                                        }

                                        @Override
                                        public void resultList(int what, List<String> strList) {

                                        }

                                        @Override
                                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                                        }

                                        @Override
                                        public void result(int what, String s) {
                                            switch (what) {
                                                // The ping task reports a lost connection as
                                                // OF_RECV_DISCONNECTED, which goes to every screen
                                                // with the reason in "str".
                                                case Config.OF_RECV_DISCONNECTED:
                                                    for (Messenger m : mService.get().mClients) {
                                                        Message msg;
                                                        try {
                                                            msg = Message.obtain(null, what);
                                                            Bundle b = new Bundle();
                                                            b.putString("str", s);
                                                            msg.setData(b);
                                                            m.send(msg);
                                                        } catch (RemoteException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                default:
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void result(int what, int count) {

                                        }

                                    });
                                    new Thread(mService.get().mXmppMonitor).start();
                                    break;
                                case Config.OF_RECV_DISCONNECTED:
                                    for (Messenger m : mService.get().mClients) {
                                        Message msg;
                                        try {
                                            msg = Message.obtain(null, what);
                                            Bundle b = new Bundle();
                                            b.putString("str", s);
                                            msg.setData(b);
                                            m.send(msg);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void result(int what, int count) {

                        }

                    });

                    new Thread(m).start();
                    break;
                case Config.OF_TO_LOGOUT:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.LOGOUT);
                    new Thread(m).start();
                    break;
                // Contacts arrive through setXMPPContactsCallback, a different setter from
                // setCallBack. A null or empty list opens the login screen, and each contact is
                // otherwise sent as its own OF_RECV_GET_CONTACTS message.
                case Config.OF_TO_GET_CONTACTS:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.GETCONTACTS);
                    m.setXMPPContactsCallback(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {

                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {
                            if (strMapList == null || strMapList.size() == 0) {
                                Intent intent = new Intent(mService.get().getApplicationContext(), LoginActivity.class);
                                intent.putExtra("manualLogin", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mService.get().startActivity(intent);
                            }
                            for (Messenger m : mService.get().mClients) {
                                if (strMapList == null) strMapList = new ArrayList<HashMap<String, String>>();
                                for (HashMap<String, String> map : strMapList) {
                                    Message msg;
                                    try {
                                        // "noreadcount" and "contactheadresid" must parse as
                                        // integers; a non-numeric value throws
                                        // NumberFormatException, which is not caught here.
                                        ContactEntity entity = new ContactEntity(map.get("username"),
                                                map.get("servicename"), Integer.valueOf(map.get("noreadcount")),
                                                map.get("staff"), map.get("gradeclass"), map.get("school"),
                                                map.get("chatcontent"), map.get("createdate"),
                                                Integer.valueOf(map.get("contactheadresid")));
                                        msg = Message.obtain(null, Config.OF_RECV_GET_CONTACTS);
                                        Bundle b = new Bundle();
                                        b.putSerializable("chatcontact", entity);
                                        msg.setData(b);
                                        m.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void result(int what, String str) {

                        }

                        @Override
                        public void result(int what, int count) {

                        }

                    });

                    new Thread(m).start();

                    break;
                case Config.OF_TO_CREATE_CHAT:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.CREATECHAT);
                    // Every chat created here shares mXMPPMsgListener, so incoming messages from
                    // any contact follow the same delivery and storage path.
                    m.setMessageListener(mService.get().mXMPPMsgListener);
                    m.setChatUser(msg.getData().getString("chatcontact"));
                    new Thread(m).start();
                    break;
                case Config.OF_TO_GET_CHATS:
                    // A missing or empty sender or receiver opens the login screen, but the
                    // GETCHATS task is still started with those values.
                    if (msg.getData().getString("sender") == null || msg.getData().getString("sender").length() == 0 ||
                            msg.getData().getString("receiver") == null || msg.getData().getString("receiver").length() == 0) {
                        Intent intent = new Intent(mService.get().getApplicationContext(), LoginActivity.class);
                        intent.putExtra("manualLogin", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mService.get().startActivity(intent);
                    }
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.GETCHATS);
                    m.setDBGetChatsCallBack(mService.get().mDBGetChatsCallBack);
                    m.setChatSender(msg.getData().getString("sender"));
                    m.setChatReceiver(msg.getData().getString("receiver"));
                    new Thread(m).start();
                    break;
                case Config.OF_TO_GET_MORE_HIS_CHATS:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.GETMOREHIS);
                    m.setDBGetChatsCallBack(mService.get().mDBGetChatsCallBack);
                    // The paging request comes as a HistoryLoadEntity under "historyload", and the
                    // page comes back through mDBGetChatsCallBack as one list.
                    HistoryLoadEntity param = (HistoryLoadEntity) msg.getData().getSerializable("historyload");
                    m.setHistoryLoadEntity(param);
                    new Thread(m).start();
                    break;
                case Config.OF_TO_GET_ALL_NOREAD_CHATS_COUNT:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.GETALLNOREADCHATSCOUNT);
                    m.setChatUser(msg.getData().getString("imusername"));
                    // Unlike the packet path in mXMPPPackCallBack, this count is only forwarded,
                    // and no InterActiveReadyCommand follows it.
                    m.setCallBack(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {

                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                        }

                        @Override
                        public void result(int what, String str) {

                        }

                        @Override
                        public void result(int what, int count) {
                            for (Messenger m : mService.get().mClients) {
                                Message msg;
                                try {
                                    msg = Message.obtain(null, Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT);
                                    Bundle b = new Bundle();
                                    b.putInt("noreadchatcount", count);
                                    msg.setData(b);
                                    m.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    });

                    new Thread(m).start();
                    break;
                case Config.OF_TO_CREATE_MUC_CHAT:
                    if (mService.get() != null && mService.get().mXMPPConn.getConnection() != null) {
                        // The room is joined directly on the handler thread, not on a new thread,
                        // and the listener below receives every group message from that room.
                        XMPPMUCChatManager.getInstance().JoinMUCRoom(mService.get().mXMPPConn.getConnection(),
                                new PacketListener() {

                                    @Override
                                    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
                                        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

                                        String body = message.getBody();
                                        String To = message.getTo();
                                        String From = packet.getFrom();
                                        // The sender nickname is the text after the first "/":
                                        // "room/alice" gives "alice". With no slash, indexOf
                                        // returns -1, the start index becomes 0, and the whole
                                        // From value is used.
                                        String FromName = From.substring(From.indexOf("/") + 1, From.length());
                                        Log.i("MUC chat:", "From " + FromName + " To:" + To + " message:" + body);

                                        MUCChatEntity item = new MUCChatEntity();
                                        item.mMUCChatSender = FromName;
                                        item.mMUCChatReceiver = Parameter.getInstance().getUserName();
                                        item.mMUCChatDate = CommonFunction.getCurDateToStr();
                                        item.mMUCChatContent = body;
                                        // The room name keeps the full From value, nickname
                                        // included, while mMUCChatSender holds only the nickname.
                                        item.mMUCChatRoomName = message.getFrom();
                                        item.mIsMine = false;

                                        for (Messenger m : mService.get().mClients) {
                                            Message msg;
                                            try {
                                                msg = Message.obtain(null, Config.OF_RECV_GCHAT);
                                                Bundle b = new Bundle();
                                                b.putSerializable("mucchatentity", item);
                                                msg.setData(b);
                                                m.send(msg);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                });
                    }
                    break;
                case Config.OF_TO_MUC_SEND:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.MUCSEND);
                    // The group message comes as a MUCChatEntity under "mucchatentity". resultMaps
                    // echoes it back with mIsMine true, using the from, to and body keys the task
                    // reports.
                    MUCChatEntity mucChatEntity = (MUCChatEntity) msg.getData().getSerializable("mucchatentity");
                    m.setMUCChatContent(mucChatEntity);
                    m.setCallBack(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {
                            MUCChatEntity item = new MUCChatEntity();
                            item.mMUCChatSender = strMaps.get("from");
                            item.mMUCChatReceiver = strMaps.get("to");
                            item.mMUCChatContent = strMaps.get("body");
                            item.mMUCChatDate = CommonFunction.getCurDateToStr();
                            item.mIsMine = true;

                            for (Messenger m : mService.get().mClients) {
                                Message msg;
                                try {
                                    msg = Message.obtain(null, what);
                                    Bundle b = new Bundle();
                                    b.putSerializable("mucchatentity", item);
                                    msg.setData(b);
                                    m.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

                        }

                        @Override
                        public void result(int what, String str) {
                            for (Messenger m : mService.get().mClients) {
                                Message msg;
                                try {
                                    msg = Message.obtain(null, what);
                                    Bundle b = new Bundle();
                                    b.putString("str", str);
                                    msg.setData(b);
                                    m.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void result(int what, int count) {

                        }

                    });

                    new Thread(m).start();
                    break;
                case Config.MQTT_TO_DISCONNECT:
                    // The MQTT connect and disconnect requests run directly on the handler thread
                    // instead of as XMPPMonitor tasks.
                    mService.get().disconnectFromMosquitto();
                    break;
                case Config.MQTT_TO_CONNECT:
                    mService.get().startRunMosquitto();
                    break;
                case Config.OF_TO_GET_ALL_LATEST_CHATS:
                    m = new XMPPMonitor(mService.get().mXMPPConn,
                            XMPPMonitor.XMPPTask.GETALLLATESTCHATS);
                    m.setChatUser(msg.getData().getString("chatcontact"));
                    m.setCallBack(new Utils.MyCallBack() {

                        @Override
                        public void resultMaps(int what, HashMap<String, String> strMaps) {

                        }

                        @Override
                        public void resultList(int what, List<String> strList) {

                        }

                        @Override
                        public void resultMapList(int what, List<HashMap<String, String>> strMapList) {
                            switch (what) {
                                case Config.OF_RECV_GET_ALL_LATEST_CHATS:
                                    // Only a null list opens the login screen here; an empty list
                                    // is sent as is, unlike the contacts and chat paths, which
                                    // also treat an empty list as a login problem.
                                    if (strMapList == null) {
                                        Intent intent = new Intent(mService.get().getApplicationContext(), LoginActivity.class);
                                        intent.putExtra("manualLogin", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mService.get().startActivity(intent);
                                    }
                                    ArrayList<ContactEntity> ContactEntityList = new ArrayList<ContactEntity>();
                                    // Null entries are skipped. Each kept map needs numeric
                                    // "noreadchatcount" and "contactheadresid" values, and its
                                    // "createdate" is converted by getTimeFromDate before display.
                                    for (Map<String, String> itemMap : strMapList == null ? new ArrayList<Map<String, String>>() : strMapList) {
                                        if (itemMap != null) {
                                            ContactEntity entity = new ContactEntity(itemMap.get("username"),
                                                    itemMap.get("servicename"), Integer.valueOf(itemMap.get("noreadchatcount")),
                                                    itemMap.get("name"), "bbb",
                                                    "ccc", itemMap.get("content"), CommonFunction.getTimeFromDate(itemMap.get("createdate")),
                                                    Integer.valueOf(itemMap.get("contactheadresid")));
                                            ContactEntityList.add(entity);
                                        }
                                    }
                                    for (Messenger m : mService.get().mClients) {
                                        Message msg;
                                        try {
                                            msg = Message.obtain(null, Config.OF_RECV_GET_ALL_LATEST_CHATS);
                                            Bundle b = new Bundle();
                                            // The whole list goes to each screen in one message,
                                            // so a null result still sends an empty list after the
                                            // login screen opens.
                                            b.putSerializable("latestchatcontents", ContactEntityList);
                                            msg.setData(b);
                                            m.send(msg);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void result(int what, String str) {

                        }

                        @Override
                        public void result(int what, int count) {

                        }

                    });

                    new Thread(m).start();

                    break;
                default:
                    break;
            }
            // Passed on to Handler's own handleMessage after every case, including unknown codes
            // that reach default.
            super.handleMessage(msg);
        }
    }

    /**
     * Its binder is returned from onBind; the handler inside is created while the service object
     * is constructed, so it runs on the thread that constructs the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Created once by startRunMosquitto and told to exit in onDestroy.
     */
    MqttMonitor monitor = null;
    /**
     * Configured in onCreate and replaced after each successful LOGIN; that replacement is started
     * on its own thread.
     */
    XMPPMonitor mXmppMonitor = null;
    // bound and unbound on the main thread while worker threads' callbacks walk it
    List<Messenger> mClients = new CopyOnWriteArrayList<Messenger>();
    /**
     * A FIFO of maps holding "URL" and "ID". The list also serves as the lock and wait/notify
     * monitor that links addImageDownloadObject to ImageDownloader.
     */
    final ArrayList<HashMap<String, String>> imageDownloadWaitlist = new ArrayList<HashMap<String, String>>();

    /**
     * Waits on the queue, then removes items one at a time under the lock and downloads each one
     * outside it, so addImageDownloadObject is not blocked while a download runs; results go to
     * imageDownListener.
     */
    class ImageDownloader implements Runnable {
        /**
         * Set by tryQuit and checked once per pass, so the loop ends after the current drain plus
         * at most a one-second wait.
         */
        private boolean quit = false;

        @Override
        public void run() {
            while (!quit) {
                try {
                    synchronized (imageDownloadWaitlist) {
                        // wait must be called while holding the list's monitor; the 1000 ms
                        // timeout makes the loop recheck quit and the queue even when no notify
                        // arrives.
                        imageDownloadWaitlist.wait(1000);
                    }
                    if (imageDownloadWaitlist.size() > 0) {
                        while (imageDownloadWaitlist.size() > 0) {
                            HashMap<String, String> data;
                            synchronized (imageDownloadWaitlist) {
                                data = imageDownloadWaitlist.remove(0);
                            }

                            HttpUtil.getInstance().getImage(getApplicationContext(), data, imageDownListener);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void tryQuit() {
            quit = true;
        }

    }

    /**
     * Created lazily by startRunMosquitto and shared with MqttMonitor, which holds it only weakly;
     * this field is what keeps it alive.
     */
    MqttConnection mqConn = null;
    /**
     * Built in onCreate; every XMPPMonitor task receives it, and onCreate wires its packet and
     * connection callbacks.
     */
    XMPPConnManager mXMPPConn = null;
    MyCrashHandler mCrashHandler = new MyCrashHandler();

    Notification mNotify = null;

    /**
     * Parameter types used to find startForeground(int, Notification) and stopForeground(boolean)
     * by reflection in onCreate.
     */
    private static final Class[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[]{
            boolean.class};

    private NotificationManager mNM;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused on every reflective call, filled just before invoke.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    private DBServiceImpl mDBImpl = new DBServiceImpl();

    // started in onCreate and stopped in onDestroy
    private final ImageDownloader mImageDownloader = new ImageDownloader();
    private final DBOldRecordTask mDBOldRecordTask = new DBOldRecordTask();
    /**
     * Registered for screen and battery broadcasts in onCreate and unregistered in onDestroy; the
     * repeating alarm also targets its class.
     */
    private AlarmReceiver alarmReceiver;

    /**
     * Prunes the attendance, homework, score and interactive tables and the chat history down to
     * the configured number of days. The first prune happens one minute after start, then about
     * once a minute; onDestroy stops the loop by setting quit directly.
     */
    class DBOldRecordTask implements Runnable {
        private boolean quit = false;

        @Override
        public void run() {
            while (!quit) {
                try {
                    Thread.sleep(60000L);
                    mDBImpl.clearOldRecordByDays(getApplicationContext(), "attendance",
                            Parameter.getInstance().getRecordSaveInternalToDays());
                    mDBImpl.clearOldRecordByDays(getApplicationContext(), "newhomework",
                            Parameter.getInstance().getRecordSaveInternalToDays());
                    mDBImpl.clearOldRecordByDays(getApplicationContext(), "score",
                            Parameter.getInstance().getRecordSaveInternalToDays());
                    mDBImpl.clearOldRecordByDays(getApplicationContext(), "newinteractive",
                            Parameter.getInstance().getRecordSaveInternalToDays());

                    mDBImpl.clearOldChatRecordByDays(getApplicationContext(),
                            Parameter.getInstance().getRecordSaveInternalToDays());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Unsubscribes from the connection's topic when there is one, disconnects, marks the status
     * DISCONNECTED, then clears the saved name and password in memory. MqttMonitor needs both to
     * be non-null before it reconnects, and it reloads Parameter from file after each sleep.
     */
    public void disconnectFromMosquitto() {
        if (mqConn == null) return;
        try {
            if (mqConn.getClient() != null && mqConn.handle() != null)
                mqConn.getClient().unsubscribe(mqConn.handle());
            mqConn.disconnect();
            mqConn.changeConnectionStatus(MqttConnection.ConnectionStatus.DISCONNECTED);

            Parameter.getInstance().setUserName(null);
            Parameter.getInstance().setPassword(null);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads parameters from file each time, but creates the connection and the monitor thread
     * only once; later calls only refresh the parameters.
     */
    public void startRunMosquitto() {
        Parameter.getInstance().load(DiskUtil.getParameterFilePath());
        if (mqConn == null) {
            mqConn = new MqttConnection(this);
        }
        if (monitor == null) {
            monitor = new MqttMonitor(mqConn);
            // start resets quit before the thread begins, so the loop runs even if exit was called
            // on this monitor earlier.
            monitor.start();
            new Thread(monitor).start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //open DB
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext(), "newdatabase.db");
        // Opens the database through DatabaseHelper; the handle is kept in db for
        // imageDownListener's attendance updates.
        db = helper.getWritableDatabase();
        mXMPPConn = new XMPPConnManager(getApplicationContext());
        mXMPPConn.setXMPPPacketCallback(mXMPPPackCallBack);
        mXMPPConn.setXMPPConnCallback(mXMPPConnCallBack);
        // This ping monitor is configured but not started here; a successful OF_TO_LOGIN stops it
        // and starts a new one.
        mXmppMonitor = new XMPPMonitor(mXMPPConn,
                XMPPMonitor.XMPPTask.PING);
        mXmppMonitor.setCallBack(new Utils.MyCallBack() {

            @Override
            public void resultMaps(int what, HashMap<String, String> strMaps) {

            }

            @Override
            public void resultList(int what, List<String> strList) {

            }

            @Override
            public void resultMapList(int what, List<HashMap<String, String>> strMapList) {

            }

            @Override
            public void result(int what, String s) {
                switch (what) {
                    case Config.OF_RECV_DISCONNECTED:
                        for (Messenger m : mClients) {
                            Message msg;
                            try {
                                msg = Message.obtain(null, what);
                                Bundle b = new Bundle();
                                b.putString("str", s);
                                msg.setData(b);
                                m.send(msg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    default:
                        break;
                }
            }

            @Override
            public void result(int what, int count) {

            }

        });

        // Set up early in onCreate, before the background threads below are started.
        mCrashHandler.init(this);

        //start image download
        new Thread(mImageDownloader).start();

        //auth with the saved account.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Loads credentials from file and authenticates on a worker thread, because the
                // HTTP call must not run on the main thread.
                Parameter.getInstance().load(DiskUtil.getParameterFilePath());
                HttpUtil.getInstance().auth(AxService.this
                        , Parameter.getInstance().getUserName(), Parameter.getInstance().getPassword());
            }
        }).start();

        new Thread(mDBOldRecordTask).start();

        //Mosquitto client init and broadcast register.
        startRunMosquitto();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // Found by reflection so the same code runs on platforms with or without these
            // methods; when the lookup fails, both stay null and the compat helpers use
            // NotificationManager instead.
            mStartForeground = AxService.class.getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = AxService.class.getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }
        Notification notification = new Notification();
        startForegroundCompat(0, notification);
        //设置alarm广播接收者
        alarmReceiver = new AlarmReceiver();
        //注册屏幕开关、解锁和电量变化广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(alarmReceiver, filter);
        //设置alarm信息
        Calendar c = Calendar.getInstance();
        Intent intent = new Intent("com.zenmetor.guardian.alarm");
        intent.setClass(this, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // An RTC_WAKEUP repeating alarm that starts now and fires every 1000 × 30 = 30,000 ms,
        // waking the device to broadcast to AlarmReceiver.
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 1000 * 30, pi);
    }

    /**
     * The data passed in is the map queued by addImageDownloadObject. Its "ID" selects the
     * attendance row whose image_path is updated, and each screen then gets ImageReadyCommand with
     * obj set to JSON such as {"id":"42","path":"..."}.
     */
    final HttpUtil.IImageDownloadListener imageDownListener = new HttpUtil.IImageDownloadListener() {
        @Override
        public void onSuccess(Object data, String path) {
            String strID = ((HashMap<String, String>) data).get("ID");
            ContentValues values = new ContentValues();
            values.put("image_path", path); //backup the image path
            db.update("attendance", values, "id=?", new String[]{strID});

            //send message to ui
            JSONObject json = new JSONObject();
            try {
                json.put("id", strID);
                json.put("path", path);
                Log.i("Attendance image", "++++++++image path:" + path + " id:" + strID);
                for (Messenger m : mClients) {
                    Message msg;
                    try {
                        msg = Message.obtain(null, Config.ImageReadyCommand);
                        msg.replyTo = mMessenger;
                        msg.obj = json.toString();
                        m.send(msg);
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(Object data) {
            //do nothing.
        }
    };

    /**
     * Each start intent carrying extras queues one download from its "URL" and "ID". When image
     * download is turned off in Parameter, the URL becomes "no_image" and is still queued.
     * START_STICKY makes the system restart the service with a null intent, which is why intent is
     * checked for null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            String temp = Parameter.getInstance().getIsDownloadAttendanceImage() ?
                    b.getString("URL") : "no_image";
            String strID = b.getString("ID");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("URL", temp);
            params.put("ID", strID);
            addImageDownloadObject(params);

            Log.i(getClass().getCanonicalName(), "add a image download item, url:" + temp);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends foreground state, unregisters the receiver and asks the MQTT, image and cleanup
        // loops to stop. monitor is non-null here because onCreate called startRunMosquitto.
        super.onDestroy();
        Log.i("AxService", "onDestroy");
        stopForegroundCompat(1);
        unregisterReceiver(alarmReceiver);
        monitor.exit();
        mImageDownloader.tryQuit();
        mDBOldRecordTask.quit = true;

        // Starts the service again straight away from onDestroy, so stopping it brings up a new
        // instance.
        Intent newIntent = new Intent(this, AxService.class);
        startService(newIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * The URL must be non-null. An item is dropped if its URL equals the last one HttpUtil
     * downloaded or matches one already queued, so the same URL pushed twice is fetched once;
     * notify wakes ImageDownloader without waiting for its one-second timeout.
     */
    private void addImageDownloadObject(HashMap<String, String> item) {
        if (item.get("URL").equals(HttpUtil.getInstance().getLastDownloadImageUrl())) return;
        synchronized (imageDownloadWaitlist) {
            boolean bFind = false;
            for (HashMap<String, String> map : imageDownloadWaitlist) {
                if (map.get("URL").equals(item.get("URL"))) {
                    bFind = true;
                    break;
                }
            }
            if (!bFind) {
                imageDownloadWaitlist.add(item);
                imageDownloadWaitlist.notify();
                Log.i("Attendance image", "++++++++" + item.toString());
            }
        }
    }

    /**
     * Calls startForeground by reflection when onCreate found it; otherwise it only posts the
     * notification with the same id through NotificationManager.
     */
    private void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return;
        }

        // Fall back on the old API.
        mNM.notify(id, notification);
    }

    /**
     * Passes true so stopForeground also removes the notification; on the fallback path, only the
     * notification with the given id is cancelled.
     */
    private void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return;
        }

        // Fall back on the old API.
        mNM.cancel(id);
    }

    /**
     * Posts a UINotifyType(command, true) on EventBus only when no client is bound; otherwise
     * every bound client gets the bare command code, with replyTo set to mMessenger.
     */
    public void sendCommandToUI(int command) {
        if (mClients.size() == 0) EventBus.getDefault().post(new UINotifyType(command, true));
        for (Messenger m : mClients) {
            Message msg;
            try {
                msg = Message.obtain(null, command);
                msg.replyTo = mMessenger;
                m.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Polls on a fixed interval and creates a new connection whenever MqttConnection asks for one,
     * provided a name, a password and at least one host are known. After each sleep it reloads
     * Parameter from file, so new credentials or hosts are picked up on the next pass.
     */
    class MqttMonitor implements Runnable {
        private boolean quit = false;
        /**
         * Held weakly, while the service's mqConn field keeps the connection strongly reachable.
         */
        private WeakReference<MqttConnection> conn = null;
        private MqttConnectOptions connOptions = null;

        public MqttMonitor(MqttConnection c) {
            this.conn = new WeakReference<MqttConnection>(c);
        }

        @Override
        public void run() {
            while (!quit) {
                try {
                    if (conn.get() != null
                            && conn.get().shouldCreateConnection()
                            && Parameter.getInstance().getUserName() != null
                            && Parameter.getInstance().getPassword() != null
                            && Parameter.getInstance().getMqttHosts() != null
                            && Parameter.getInstance().getMqttHosts().size() > 0) {
                        Log.i("AxService", "create MqttConnection instantce." + new Date().toString());
                        int mqttIndex = Parameter.getInstance().getMqttConnIndex(Parameter.getInstance().getMqttConn());
                        int mqttRetry = Parameter.getInstance().getMqttConnRetry(Parameter.getInstance().getMqttConn());

                        // A saved index of -1, or one past the host list, falls back to the first
                        // host: with two hosts, an index of 5 becomes 0; the retry count is
                        // clamped the same way but is only logged.
                        if (-1 == mqttIndex || mqttIndex >= Parameter.getInstance().getMqttHosts().size()) mqttIndex = 0;
                        if (-1 == mqttRetry) mqttRetry = 0;
                        conn.get().createConnection(Parameter.getInstance().getUserName(),
                                Parameter.getInstance().getMqttHosts().get(mqttIndex), Config.defaultServerPort, AxService.this);

                        MqttConnectOptions mqOptions = new MqttConnectOptions();
                        // The user name and password go into the connect options only when they
                        // are non-empty; an empty string connects without that field.
                        if (Parameter.getInstance().getUserName().length() > 0)
                            mqOptions.setUserName(Parameter.getInstance().getUserName());
                        if (Parameter.getInstance().getPassword().length() > 0)
                            mqOptions.setPassword(Parameter.getInstance().getPassword().toCharArray());
                        // With cleanSession false, the broker keeps this client's subscriptions
                        // and queued messages between connections; the timeout is 30 seconds.
                        mqOptions.setCleanSession(false);
                        mqOptions.setConnectionTimeout(30);
                        mqOptions.setKeepAliveInterval(Config.MqttKeepAlive);
                        conn.get().addConnectionOption(mqOptions);

                        //Add listener.
                        if (conn.get().connect(listener)) {
                            Log.i("MQTT connection", mqttIndex + ":" + mqttRetry);
                        }
                    }
                    Thread.sleep(Config.MqttMonitorThreadCheckSlotTime);
                    Parameter.getInstance().load(DiskUtil.getParameterFilePath());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Once the loop exits, the connection, if it still exists, is disconnected on this
            // thread.
            if (conn != null && conn.get() != null)
                conn.get().disconnect();
        }

        public void start() {
            quit = false;
        }

        /**
         * Sets quit, which is seen only after the current sleep ends, so shutdown can take up to
         * one check interval.
         */
        public void exit() {
            quit = true;
        }

        /**
         * On success the connection is marked good and subscribed to "user/" plus the current user
         * name at QoS 0; on failure it is marked unsuccessful, and the monitor loop decides
         * through shouldCreateConnection whether to try again.
         */
        private IMqttActionListener listener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken token) {
                if (conn != null && conn.get() != null) {
                    conn.get().setStatusSuccess(true);
                    try {
                        conn.get().getClient().subscribe("user/" + Parameter.getInstance().getUserName(), 0);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable throwable) {
                if (conn != null && conn.get() != null) {
                    conn.get().setStatusSuccess(false);
                    Log.i(getClass().getCanonicalName(), "mqtt failure");
                }
            }
        };
    }

}
