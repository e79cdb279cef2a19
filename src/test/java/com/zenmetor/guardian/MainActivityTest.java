/*
 * Checks MainActivity's tabs, menu and connection dialogs, both after a full login and with an
 * account saved straight to disk by saveAccount, which skips LoginActivity. Records and chat rows
 * are written to the database before the screen opens, and tab contents are read through texts()
 * while runUntil keeps the service and looper running. Tests that change the static
 * Config.XMPPServerPort put it back in finally, since AppHost resets only Config.currentTabItem.
 */
package com.zenmetor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zenmetor.coreService.AppHost;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.Parameter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppHost {

    /**
     * Fills Parameter with a fixed account and saves it to the parameter file, so MainActivity and
     * ChatActivity start with an account already on disk; imHost is appended, so each call adds
     * one more host to the list.
     */
    static void saveAccount(String imHost) {
        Parameter.getInstance().setUserName("13800000002");
        Parameter.getInstance().setPassword("guardian2");
        Parameter.getInstance().getImHosts().add(imHost);
        Parameter.getInstance().save(DiskUtil.getParameterFilePath());
    }

    String tab(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a tab, then waits up to 5 s for a shown text in main_page equal to text.
     */
    boolean showsAfterTap(MainActivity main, int tab, String text) throws Exception {
        main.findViewById(tab).performClick();
        return runUntil(5000, () -> texts(main.findViewById(R.id.main_page)).contains(text));
    }

    @Test
    public void afterLoginTheFiveTabsShowTheStoredRecords() throws Exception {
        // Records go in before login, each keyed by its id and filed under the table name given
        // last; the JSON uses single quotes and unquoted keys, which org.json's parser accepts.
        DBServiceImpl db = new DBServiceImpl();
        db.addRecord(app, new JSONObject("{id:'11',date:'2026-12-01 07:40:00',name:'赵小刚'}"), "attendance");
        db.addRecord(app, new JSONObject("{id:'12',date:'2026-12-01 16:00:00',name:'赵小刚',sender:'张老师',subject:'语文',detail:['抄写生字']}"), "homework");
        db.addRecord(app, new JSONObject("{id:'13',date:'2026-12-01 10:00:00',name:'赵小丽',sender:'李老师',title:'测验',subject:'英语',value:'92'}"), "exam");
        db.addRecord(app, new JSONObject("{id:'14',date:'2026-12-01 09:00:00',name:'实验小学',sender:'教务处',title:'放假',content:'元旦放假三天。'}"), "info");

        MainActivity main = login("13800000002", "guardian2").get();

        assertEquals(Arrays.asList("考勤", "作业", "成绩", "通知", "通讯录"), Arrays.asList(tab(main, R.id.tab_attendance),
                tab(main, R.id.tab_homework), tab(main, R.id.tab_score), tab(main, R.id.tab_notice), tab(main, R.id.tab_contact)));
        assertTrue(showsAfterTap(main, R.id.tab_attendance, "赵小刚"));
        assertTrue(showsAfterTap(main, R.id.tab_homework, "抄写生字"));
        // The exam value 92 must be shown with a suffix appended, not on its own.
        assertTrue(showsAfterTap(main, R.id.tab_score, "92分"));
        assertTrue(showsAfterTap(main, R.id.tab_notice, "元旦放假三天。"));
        // currentTabItem keeps the zero-based index of the last tapped tab: attendance 0, homework
        // 1, score 2, notice 3.
        assertEquals(3, Config.currentTabItem);
    }

    @Test
    public void contactsTabShownAtStartListsTheTeachers() throws Exception {
        // Set before login so MainActivity opens on index 4, the contacts tab; AppHost puts it
        // back to 0 after the test.
        Config.currentTabItem = 4;
        MainActivity main = login("13800000002", "guardian2").get();

        assertTrue(runUntil(10000, () -> texts(main.findViewById(R.id.main_page)).containsAll(Arrays.asList("张老师", "李老师"))));
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        // The menu needs no login; getNextStartedActivity takes each click's intent off the queue,
        // so each check sees only its own screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] entries = {R.id.action_personal, R.id.action_contacts, R.id.action_interactive, R.id.action_homework_history,
                R.id.action_build_muc, R.id.action_records_save_internal, R.id.action_about_production, R.id.action_change_account};
        Class<?>[] screens = {PersonalActivity.class, ContactActivity.class, InteractiveActivity.class, HomeworkHistoryActivity.class,
                BuildMUCActivity.class, RecordsSaveInternalActivity.class, AboutProductionActivity.class, LoginActivity.class};
        for (int i = 0; i < entries.length; i++) {
            shadowOf(main).clickMenuItem(entries[i]);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // The about entry shows a dialog instead of starting a screen.
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unreadChatsAreCountedOnTheContactsTab() throws Exception {
        saveAccount("im.school-service.example");
        // Two rows from a teacher with is_read 0, which the contacts tab label must count as (2).
        for (String text : new String[]{"在吗", "请回电"}) {
            DiskUtil.getDatabaseHelper().getWriteDB().execSQL("INSERT INTO ofChatHistory (sender_name,receiver_name,chat_content,"
                    + "create_date,is_mine,is_read) VALUES ('13900000011','13800000002',?,'2026-12-01 08:00:00',0,0)", new Object[]{text});
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(runUntil(10000, () -> tab(main, R.id.tab_contact).equals("通讯录(2)")));
    }

    @Test
    public void lostXmppServerShowsTheDisconnectedDialog() throws Exception {
        saveAccount("im.school-service.example");
        int port = Config.XMPPServerPort;
        // Restored in finally, so a failing assertion does not leave later tests on this port.
        Config.XMPPServerPort = 5299;
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(runUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals("链接断开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            Config.XMPPServerPort = port;
        }
    }

    @Test
    public void aSecondImHostThatIsDownLeavesTheFirstConnected() throws Exception {
        saveAccount("im.school-service.example");
        // a name with no XMPP service behind it
        Parameter.getInstance().getImHosts().add("mqtt.school-service.example");
        // saveAccount already wrote the file, so it is saved again with the second host added.
        Parameter.getInstance().save(DiskUtil.getParameterFilePath());
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // the service's connect and login race; the guardian's way back is to return to the screen
        if (!runUntil(10000, this::xmppLoggedIn)) {
            // A pause then resume repeats the screen's return, and the longer wait that follows
            // must see the first host's session logged in.
            main.pause().resume();
        }
        assertTrue(runUntil(20000, this::xmppLoggedIn));
    }

    @Test
    public void anXmppServerWithoutTlsIsRefusedTheLogin() throws Exception {
        // This host's login must end with the dialog and no authenticated session.
        saveAccount("plain.school-service.example");
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(runUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("链接断开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(xmppLoggedIn());
    }
}
