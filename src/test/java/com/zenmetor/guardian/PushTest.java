/*
 * Drives push delivery end to end for one guardian account. Each test posts JSON records over HTTP
 * to the school backend, then polls the local SQLite database and the list screens until the app
 * has stored and shown them. The helpers schoolSends, column and listShows keep no state, so every
 * check re-reads the database or builds a fresh screen. The last test calls MqttConnection
 * directly and reconnects one instance twice.
 */
package com.zenmetor.guardian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmetor.coreService.AppHost;
import com.zenmetor.coreService.MqttConnection;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Records the school sends: stored by the stand-in backend, announced on the broker, pulled by
 * AxService and shown in their lists.
 */
public class PushTest extends AppHost {

    /**
     * Posts one record as a UTF-8 JSON body to the backend's record endpoint for the given phone,
     * which selects the account that receives the push.
     */
    static void schoolSends(String phone, String record) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.school-service.example/school/record/" + phone).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(record.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test at the send, instead of surfacing later as a
        // 90-second wait that never succeeds.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Opens a new helper on each call and returns the first column of the first row as text, so a
     * count query yields "0", "1" and so on.
     */
    String column(String sql) {
        SQLiteDatabase db = new DatabaseHelper(app, Config.DatabaseName).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        // When the query matches no row the result is null, which callers treat as "not stored
        // yet".
        String value = c.moveToFirst() ? c.getString(0) : null;
        // The cursor and the database are closed before returning because column is called
        // repeatedly inside polling loops.
        c.close();
        db.close();
        return value;
    }

    /**
     * Builds and sets up a fresh instance of the screen so it loads its list from the database,
     * then polls its whole view tree for the text for up to five seconds.
     */
    boolean listShows(Class<? extends Activity> screen, String text) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        return runUntil(5000, () -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void eachKindOfRecordReachesItsListOncePerId() throws Exception {
        // login returns the main screen's controller, so a non-null result means the account
        // signed in before any record is sent.
        assertNotNull(login("13800000002", "guardian2"));

        // Four records of different kinds, each with the fields its own list needs, all for the
        // same account.
        schoolSends("13800000002", "{\"type\":\"attendance\",\"id\":\"7001\",\"name\":\"赵小刚\",\"date\":\"2026-12-01 07:40:00\","
                + "\"image_path\":\"http://www.teacher-portal.example/api/getimage/7001\"}");
        schoolSends("13800000002", "{\"type\":\"homework\",\"id\":\"7002\",\"name\":\"赵小刚\",\"date\":\"2026-12-01 16:00:00\","
                + "\"sender\":\"张老师\",\"subject\":\"语文\",\"detail\":[\"背课文\"]}");
        schoolSends("13800000002", "{\"type\":\"exam\",\"id\":\"7003\",\"name\":\"赵小丽\",\"date\":\"2026-12-01 10:00:00\","
                + "\"sender\":\"李老师\",\"title\":\"单元测验\",\"subject\":\"数学\",\"value\":\"88\"}");
        schoolSends("13800000002", "{\"type\":\"info\",\"id\":\"7004\",\"name\":\"实验小学\",\"date\":\"2026-12-01 09:00:00\","
                + "\"sender\":\"教务处\",\"title\":\"运动会\",\"content\":\"周三举行运动会。\"}");
        // Waits on the record that was sent last, then expects the three sent before it to be
        // visible as well.
        assertTrue(runUntil(90000, () -> column("select count(0) from newinteractive where id=7004").equals("1")));

        assertTrue(listShows(AttendanceActivity.class, "赵小刚"));
        assertTrue(listShows(HomeworkActivity.class, "背课文"));
        // The exam screen shows the score with the unit character appended, so the value 88 is
        // searched as that combined text.
        assertTrue(listShows(ExaminationActivity.class, "88分"));
        assertTrue(listShows(InformationActivity.class, "周三举行运动会。"));

        // the same attendance record again, then a new message: the copy adds no row, the message
        // still arrives after it
        schoolSends("13800000002", "{\"type\":\"attendance\",\"id\":\"7001\",\"name\":\"赵小刚\",\"date\":\"2026-12-01 07:40:00\"}");
        // Message records are stored in the same newinteractive table as info records, so their id
        // is looked up there.
        schoolSends("13800000002", "{\"type\":\"message\",\"id\":\"7005\",\"name\":\"张老师\",\"title\":\"提醒\",\"content\":\"带伞\"}");
        // Once the later message is stored, the copy sent before it has also been handled.
        assertTrue(runUntil(90000, () -> column("select count(0) from newinteractive where id=7005").equals("1")));
        // The attendance table still holding one row shows that a repeated id is not inserted a
        // second time.
        assertEquals("1", column("select count(0) from attendance"));
    }

    @Test
    public void recordsThatArriveBehindAnotherScreenShowOnReturn() throws Exception {
        // The controller is kept so the main screen can be paused and resumed later in the test.
        ActivityController<MainActivity> main = login("13800000002", "guardian2");
        // The fragment in the main_page container is the attendance page, and its adapter is the
        // list the test counts.
        AttendancePage page = (AttendancePage) main.get().getSupportFragmentManager().findFragmentById(R.id.main_page);
        schoolSends("13800000002", "{\"type\":\"attendance\",\"id\":\"8101\",\"name\":\"赵小刚\",\"date\":\"2026-12-03 07:40:00\"}");
        schoolSends("13800000002", "{\"type\":\"attendance\",\"id\":\"8102\",\"name\":\"赵小丽\",\"date\":\"2026-12-03 07:45:00\"}");
        // Both records reach the adapter while the main screen is in front, so the count goes from
        // 0 to 2.
        assertTrue(runUntil(90000, () -> page.adapter.getCount() == 2));

        // Opening the personal screen from the menu, then pausing main, puts main in the
        // background the way a user would.
        shadowOf(main.get()).clickMenuItem(R.id.action_personal);
        main.pause();
        ActivityController<PersonalActivity> personal = startNext(PersonalActivity.class);
        // This record arrives while main is paused, so its list cannot be refreshed in place.
        schoolSends("13800000002", "{\"type\":\"attendance\",\"id\":\"8103\",\"name\":\"赵小刚\",\"date\":\"2026-12-03 16:30:00\"}");
        // Waiting until the row is in the database separates delivery from display, so the next
        // check is only about the page reloading on return.
        assertTrue(runUntil(90000, () -> "1".equals(column("select count(0) from attendance where id=8103"))));
        personal.pause().stop().destroy();
        // The personal screen is destroyed before main resumes, matching a back press.
        main.resume();

        // A short five-second limit, because the row is already stored and only the list must pick
        // it up after resume.
        assertTrue(runUntil(5000, () -> page.adapter.getCount() == 3));
    }

    @Test
    public void eachRecordsOwnPictureIsDownloadedStoredAndShown() throws Exception {
        // Only the activity is needed here, so the controller from login is dropped.
        MainActivity main = login("13800000002", "guardian2").get();
        // The picture field names a file in the backend's image folder that the download should
        // deliver.
        schoolSends("13800000002", "{\"type\":\"attendance\",\"id\":\"7101\",\"name\":\"赵小丽\",\"date\":\"2026-12-02 07:40:00\","
                + "\"image_path\":\"http://www.teacher-portal.example/api/getimage/7101\",\"picture\":\"attendance.png\"}");
        schoolSends("13800000002", "{\"type\":\"homework\",\"id\":\"7102\",\"name\":\"赵小丽\",\"date\":\"2026-12-02 16:00:00\","
                + "\"sender\":\"李老师\",\"subject\":\"数学\",\"detail\":[\"练习册第5页\"],\"picture\":\"homework.png\"}");
        schoolSends("13800000002", "{\"type\":\"homework\",\"id\":\"7103\",\"name\":\"赵小刚\",\"date\":\"2026-12-02 16:10:00\","
                + "\"sender\":\"张老师\",\"subject\":\"语文\",\"detail\":[\"背课文\"]}");

        // Polls until image_path holds an absolute local path, in place of the URL that came with
        // the record.
        assertTrue(runUntil(90000, () -> column("select image_path from attendance where id=7101") != null
                && column("select image_path from attendance where id=7101").startsWith("/")));
        String photo = column("select image_path from attendance where id=7101");
        // The stored file must match the backend's image byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/images/attendance.png")), Files.readAllBytes(Paths.get(photo)));
        AttendancePage page = (AttendancePage) main.getSupportFragmentManager().findFragmentById(R.id.main_page);
        // Row 0 of the attendance page is the only record, and its map must carry the same local
        // path.
        assertTrue(runUntil(5000, () -> photo.equals(((java.util.Map<?, ?>) page.adapter.getItem(0)).get("image_path"))));

        // the homework tab asks for each row's picture: the record without one keeps the placeholder
        assertTrue(runUntil(90000, () -> column("select count(0) from newhomework").equals("2")));
        main.findViewById(R.id.tab_homework).performClick();
        // The record that named a picture gets a local path once the tab asks for it.
        assertTrue(runUntil(10000, () -> column("select image_path from newhomework where homework_id=7102") != null));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/images/homework.png")),
                Files.readAllBytes(Paths.get(column("select image_path from newhomework where homework_id=7102"))));
        // The result is ignored and the condition is never true, so this is a fixed two-second
        // pause that gives any stray download time to finish.
        runUntil(2000, () -> false);
        // The record sent without a picture must still have no path after that pause.
        assertNull(column("select image_path from newhomework where homework_id=7103"));
    }

    @Test
    public void aConnectionMadeAgainReportsItsResult() throws Exception {
        // Incoming messages are ignored, since only connect results are counted.
        MqttConnection connection = new MqttConnection((topic, message) -> { });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("13800000002");
        options.setPassword("guardian2".toCharArray());
        // A persistent session, so the second connect resumes the same client state instead of
        // starting clean.
        options.setCleanSession(false);
        // A one-element array, because the anonymous listener cannot assign to a local int.
        int[] connected = {0};
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                connected[0]++;
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
            }
        };
        // as the service's monitor does when an attempt's answer is overdue
        for (int attempt = 1; attempt <= 2; attempt++) {
            // The same MqttConnection object is set up again before each connect, as on a retry.
            connection.createConnection("13800000002", "mqtt.school-service.example", 1883, service);
            connection.addConnectionOption(options);
            connection.connect(listener);
            // Copied into a local variable that is effectively final so the lambda can read it;
            // attempt itself changes each loop.
            int expected = attempt;
            // The count must reach 1 after the first connect and 2 after the second, so the
            // repeated connect still reports to its listener.
            assertTrue(runUntil(20000, () -> connected[0] == expected));
        }
        // Disconnecting ends the session so the client does not keep connecting after the test.
        connection.disconnect();
    }
}
