/*
 * Checks chat from the guardian's side against a live XMPP server: one-to-one messages, the
 * contact and conversation lists, group chat and paged history. The guardian logs in through
 * AppHost.login and loggedIn, while teacher() opens a second Smack connection that sends and
 * collects messages as the teacher. Chat rows are seeded straight into the ofChatHistory table
 * before screens open. Results are read back both from the view tree through texts() and from the
 * same table with counting queries. Screens are driven by hand: the calling activity is paused
 * before startNext builds the screen it asked for, and runUntil keeps the service and looper
 * running while a test waits.
 */
package com.zenmetor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.zenmetor.coreService.AppHost;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Chat with teachers, a second Smack client on the prosody server playing the teacher. */
public class ChatTest extends AppHost {
    /**
     * Login name loggedIn uses, and the guardian end of every row the tests seed through storeChat
     * and storeChats.
     */
    static final String GUARDIAN = "13800000002";
    /**
     * Appended to a bare user name to make an XMPP address: GUARDIAN + DOMAIN is where the room
     * invitation goes, and adding "/Smack" gives the teacher session's full address.
     */
    static final String DOMAIN = "@im.school-service.example";
    /**
     * Kept so teacherLeaves can disconnect it; stays null in tests that never call teacher().
     */
    private XMPPTCPConnection teacher;

    /**
     * Connects with TLS turned off to the port the app itself takes from Config, then logs in as
     * the teacher under the resource "Smack", the same resource the peer in the
     * disconnected-dialog test names. The field is set before connect, so a connect or login that
     * throws still leaves teacherLeaves something to disconnect.
     */
    XMPPTCPConnection teacher() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("im.school-service.example", Config.XMPPServerPort);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        teacher = new XMPPTCPConnection(config);
        teacher.connect();
        teacher.login("13900000011", "teacher11", "Smack");
        return teacher;
    }

    @After
    public void teacherLeaves() throws Exception {
        if (teacher != null) {
            teacher.disconnect();
        }
    }

    /**
     * Writes one row straight into the app's database; is_read is fixed at 1, so seeded rows never
     * count as unread, and isMine is 1 when the guardian wrote the row. Bound arguments carry the
     * text, so no quoting is needed.
     */
    void storeChat(String sender, String receiver, String text, String date, int isMine) {
        DiskUtil.getDatabaseHelper().getWriteDB().execSQL("INSERT INTO ofChatHistory (sender_name,receiver_name,chat_content,create_date,"
                + "is_mine,is_read) VALUES (?,?,?,?,?,1)", new Object[]{sender, receiver, text, date, isMine});
    }

    /**
     * Counts rows from sender that are still unread; the count comes back as a string through
     * getString, which is why callers compare it with "1" or "0".
     */
    static String unreadFrom(String sender) {
        Cursor c = DiskUtil.getDatabaseHelper().getReadDB().rawQuery("select count(0) from ofChatHistory where sender_name=? and is_read=0",
                new String[]{sender});
        c.moveToFirst();
        String count = c.getString(0);
        c.close();
        return count;
    }

    /**
     * Seeds count alternating messages one minute apart: odd i goes teacher to guardian with
     * is_mine 0, even i guardian to teacher with is_mine 1, and the minute equals i, so time order
     * matches i. For count 15 that gives 消息1 at 08:01 through 消息15 at 08:15, eight from the
     * teacher and seven from the guardian; count must stay under 60 to keep the minute field a
     * valid time.
     */
    void storeChats(int count) {
        for (int i = 1; i <= count; i++) {
            storeChat(i % 2 == 0 ? GUARDIAN : "13900000011", i % 2 == 0 ? "13900000011" : GUARDIAN, "消息" + i,
                    String.format("2026-12-01 08:%02d:00", i), i % 2 == 0 ? 1 : 0);
        }
    }

    /**
     * Logs in through the form, then waits separately for the service's XMPP session to
     * authenticate, because the login screen finishing does not by itself mean the chat session is
     * up.
     */
    ActivityController<MainActivity> loggedIn() throws Exception {
        ActivityController<MainActivity> main = login(GUARDIAN, "guardian2");
        assertNotNull(main);
        // The service runs the connect and the login a binding asks for on two threads that may
        // take its lock in either order; a login that came first is lost, and the guardian's way
        // back is to leave the screen and return.
        if (!runUntil(5000, this::xmppLoggedIn)) {
            // A pause followed by resume repeats the screen's return, and the longer wait below
            // must then see the login.
            main.pause().resume();
        }
        assertTrue(runUntil(20000, this::xmppLoggedIn));
        return main;
    }

    /**
     * Waits up to 20 s for a shown TextView anywhere in the window whose full text equals text; a
     * longer text that only contains it does not count.
     */
    boolean screenShows(android.app.Activity screen, String text) throws InterruptedException {
        return runUntil(20000, () -> texts(screen.getWindow().getDecorView()).contains(text));
    }

    /**
     * Shared by ChatActivity and GroupChatActivity, so both layouts must carry the input_content
     * and btn_send_message ids.
     */
    void type(android.app.Activity screen, String text) {
        EditText input = (EditText) screen.findViewById(R.id.input_content);
        input.requestFocus();
        input.setText(text);
        screen.findViewById(R.id.btn_send_message).performClick();
    }

    @Test
    public void guardianChatsWithATeacherFromTheContactsTab() throws Exception {
        // Two earlier messages, one each way and both stored read, which the chat screen must show
        // from the database when it opens.
        storeChat(GUARDIAN, "13900000011", "老师好", "2026-12-01 08:00:00", 1);
        storeChat("13900000011", GUARDIAN, "您好", "2026-12-01 08:01:00", 0);
        ActivityController<MainActivity> main = loggedIn();
        // The collector is made before the guardian sends anything, so the teacher is listening
        // before the message can arrive; it keeps only chat-type messages.
        PacketCollector teacherInbox = teacher().createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        main.get().findViewById(R.id.tab_contact).performClick();
        assertTrue(screenShows(main.get(), "张老师"));
        RecyclerView contacts = (RecyclerView) main.get().findViewById(R.id.teacher_list);
        tap(contacts, "张老师");
        // The caller is paused before the new screen is built, in the order Android uses;
        // startNext returns null if the last requested screen is not ChatActivity, and chat.get()
        // then fails.
        main.pause();
        ActivityController<ChatActivity> chat = startNext(ChatActivity.class);
        assertTrue(screenShows(chat.get(), "老师好"));
        assertTrue(screenShows(chat.get(), "您好"));

        type(chat.get(), "明天几点放学？");
        // A one-element array lets the lambda hand the polled message out, since a captured local
        // must be effectively final.
        Message[] inbox = new Message[1];
        assertTrue(runUntil(20000, () -> (inbox[0] = (Message) teacherInbox.pollResult()) != null));
        Message asked = inbox[0];
        assertEquals("明天几点放学？", asked.getBody());
        // The app's outgoing chat message must ask for a delivery receipt.
        assertTrue(DeliveryReceiptManager.hasDeliveryReceiptRequest(asked));
        assertTrue(screenShows(chat.get(), "明天几点放学？"));

        // Addressed to the sender of the guardian's message, resource included, so the answer
        // reaches that exact session.
        Message answer = new Message(asked.getFrom(), Message.Type.chat);
        answer.setBody("下午四点");
        teacher.sendPacket(answer);
        assertTrue(screenShows(chat.get(), "下午四点"));
        // The answer arrived while the chat screen was open, yet at this point it still counts as
        // one unread row.
        assertEquals("1", unreadFrom("13900000011"));

        chat.pause().stop().destroy();
        main.resume();
        // Back on the main screen, the contacts tab label carries the unread count in parentheses.
        assertTrue(runUntil(10000, () -> texts(main.get().findViewById(R.id.tab_contact)).contains("通讯录(1)")));

        tap(contacts, "张老师");
        main.pause();
        chat = startNext(ChatActivity.class);
        assertTrue(screenShows(chat.get(), "下午四点"));
        // Reopening the chat leaves no unread row from the teacher.
        assertEquals("0", unreadFrom("13900000011"));
        chat.pause().stop().destroy();
        main.resume();
        // contains compares whole label texts, so this passes only once the count suffix is gone.
        assertTrue(runUntil(10000, () -> texts(main.get().findViewById(R.id.tab_contact)).contains("通讯录")));

        // with no screen bound, the open chat still keeps what the teacher sends, once
        main.pause();
        Message later = new Message(asked.getFrom(), Message.Type.chat);
        later.setBody("明天见");
        teacher.sendPacket(later);
        // The LIKE pattern is the address the guardian's message went to, followed by %, so any
        // stored sender_name that starts with that address counts.
        assertTrue(runUntil(20000, () -> !"0".equals(chatRows(asked.getTo() + "%", "明天见"))));
        // An extra second of running before the exact check catches a second copy of the same
        // message being stored.
        runUntil(1000, () -> false);
        assertEquals("1", chatRows(asked.getTo() + "%", "明天见"));
    }

    /**
     * Like unreadFrom, returns the count as a string; senderLike is a LIKE pattern, not an exact
     * name.
     */
    static String chatRows(String senderLike, String text) {
        Cursor c = DiskUtil.getDatabaseHelper().getReadDB().rawQuery("select count(0) from ofChatHistory where sender_name like ? and chat_content=?",
                new String[]{senderLike, text});
        c.moveToFirst();
        String count = c.getString(0);
        c.close();
        return count;
    }

    @Test
    public void contactsAreGroupedByLetterAndSearchable() throws Exception {
        // Only the service's logged-in state is needed; the main screen is paused so
        // ContactActivity is built as a separate foreground screen.
        loggedIn().pause();
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        assertTrue(screenShows(contacts, "张老师"));
        List<String> shown = texts(contacts.findViewById(R.id.contact_group_list));
        // Each letter heading must come before the teachers under it, and the L group before the Z
        // group.
        assertTrue(shown.indexOf("L") < shown.indexOf("李老师") && shown.indexOf("李老师") < shown.indexOf("Z")
                && shown.indexOf("Z") < shown.indexOf("张老师"));

        // Clicking the search menu item shows the search field the next lines fill.
        shadowOf(contacts).clickMenuItem(R.id.action_contact_search);
        ((EditText) contacts.findViewById(R.id.contact_search_text)).setText("张");
        contacts.findViewById(R.id.contact_search_btn).performClick();
        // Filtering is confirmed by the other teacher disappearing; the matching one must then
        // still be listed.
        assertTrue(runUntil(5000, () -> !texts(contacts.findViewById(R.id.contact_group_list)).contains("李老师")));
        assertTrue(texts(contacts.findViewById(R.id.contact_group_list)).contains("张老师"));
    }

    @Test
    public void conversationsListShowsTheLatestMessagePerTeacherAndFilters() throws Exception {
        // Two rows with one teacher and one with another: only each teacher's latest row may
        // appear, so the 08:05 reply is listed and the 08:00 request is not.
        storeChat(GUARDIAN, "13900000011", "请假一天", "2026-12-01 08:00:00", 1);
        storeChat("13900000011", GUARDIAN, "好的", "2026-12-01 08:05:00", 0);
        storeChat("13900000012", GUARDIAN, "收到", "2026-12-02 09:00:00", 0);
        loggedIn().pause();

        InteractiveActivity conversations = Robolectric.buildActivity(InteractiveActivity.class).setup().get();
        assertTrue(screenShows(conversations, "好的"));
        List<String> shown = texts(conversations.findViewById(R.id.interactive_message_list));
        assertTrue(shown.containsAll(java.util.Arrays.asList("张老师", "好的", "李老师", "收到")));
        assertTrue(!shown.contains("请假一天"));

        ((EditText) conversations.findViewById(R.id.interactive_search_text)).setText("李");
        // The search narrows the list to the second teacher, whose latest message stays shown.
        conversations.findViewById(R.id.interactive_search_btn).performClick();
        assertTrue(runUntil(5000, () -> !texts(conversations.findViewById(R.id.interactive_message_list)).contains("张老师")));
        assertTrue(texts(conversations.findViewById(R.id.interactive_message_list)).contains("收到"));
    }

    @Test
    public void chatScreenShowsTheDisconnectedDialogWithoutTheServer() throws Exception {
        // Saves an account so ChatActivity finds one on disk, with no login in this test.
        MainActivityTest.saveAccount("im.school-service.example");
        ChatPeerEntity peer = new ChatPeerEntity();
        peer.mSender = GUARDIAN;
        peer.mReceiver = "13900000011";
        // The full address of the teacher's session, with the resource teacher() logs in under.
        peer.mReceiverServiceName = "13900000011" + DOMAIN + "/Smack";
        peer.mGuardianName = "张老师";
        int port = Config.XMPPServerPort;
        // Config.XMPPServerPort is static and AppHost does not reset it, so the original value is
        // restored in finally even when an assertion fails.
        Config.XMPPServerPort = 5299;
        try {
            Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chatpeer", peer)).setup();
            // The chat screen on its own, with the service unable to connect, must bring up the
            // dialog titled 链接断开.
            assertTrue(runUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals("链接断开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            Config.XMPPServerPort = port;
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // every row of the chat is laid out
    public void teachersInvitationOpensAGroupChatWhereMessagesCross() throws Exception {
        ActivityController<MainActivity> main = loggedIn();
        // The time in the room name gives each run a fresh room on the shared server, so an
        // earlier run's room and its messages are not reused.
        MultiUserChat room = new MultiUserChat(teacher(), "class" + System.currentTimeMillis() + "@conference.im.school-service.example");
        room.join("张老师");
        // The invitation is addressed to the guardian's bare address.
        room.invite(GUARDIAN + DOMAIN, "家长群");

        // String.valueOf turns a missing title into text, so the wait goes on until the invitation
        // dialog is the latest one.
        assertTrue(runUntil(20000, () -> "群聊邀请".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        // Accepting the invitation starts GroupChatActivity, which startNext then builds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.pause();
        ActivityController<GroupChatActivity> screen = startNext(GroupChatActivity.class);
        GroupChatActivity group = screen.get();
        // Two occupants means the guardian has joined beside the teacher.
        assertTrue(runUntil(20000, () -> room.getOccupantsCount() == 2));

        room.sendMessage("明天春游");
        assertTrue(screenShows(group, "明天春游"));
        type(group, "收到，谢谢");
        assertTrue(screenShows(group, "收到，谢谢"));
        Message reply;
        // nextMessage returns the room's messages in turn, so earlier ones such as the teacher's
        // own message are skipped until the guardian's text comes; a null after 20 s ends the loop
        // and fails the check below.
        do {
            reply = room.nextMessage(20000);
        } while (reply != null && !"收到，谢谢".equals(reply.getBody()));
        assertNotNull(reply);
        // The sender address ends with the occupant's nickname, so the guardian must have joined
        // under its login name.
        assertTrue(reply.getFrom().endsWith("/" + GUARDIAN));

        // the phone's screen goes off for a moment and on again, twice: the service joins the room
        // again each time
        for (int i = 0; i < 2; i++) {
            // Each pause and each resume gets a second of running, giving the service time to act
            // on the change.
            screen.pause();
            runUntil(1000, () -> false);
            screen.resume();
            runUntil(1000, () -> false);
        }
        type(group, "好的");
        assertTrue(screenShows(group, "好的"));
        // The same skip-until-found wait, for the message sent after the two rejoins.
        do {
            reply = room.nextMessage(20000);
        } while (reply != null && !"好的".equals(reply.getBody()));
        assertNotNull(reply);
        room.sendMessage("周五放假");
        assertTrue(screenShows(group, "周五放假"));
        // After two more seconds, each teacher message must appear exactly once, so the rejoins
        // must not have put a copy of any message on screen.
        runUntil(2000, () -> false);
        List<String> shown = texts(group.getWindow().getDecorView());
        assertEquals(1, java.util.Collections.frequency(shown, "周五放假"));
        assertEquals(1, java.util.Collections.frequency(shown, "明天春游"));
    }

    @Test
    public void historyPagesThroughTheChatTenAtATime() throws Exception {
        // Fifteen stored rows make one page of ten and a second page of five.
        storeChats(15);
        ChatPeerEntity peer = new ChatPeerEntity();
        peer.mSender = GUARDIAN;
        peer.mReceiver = "13900000011";
        // No service name is set and no one logs in: the history screen works from the stored rows
        // alone.
        peer.mGuardianName = "张老师";
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("chatpeer", peer))
                .setup().get();
        shadowOf(chat).clickMenuItem(R.id.action_history);
        HistoryMessageActivity history = startNext(HistoryMessageActivity.class).get();
        android.widget.ListView list = (android.widget.ListView) history.findViewById(R.id.history_message_list);

        // The first page holds the newest ten rows, oldest first: 消息6 at position 0 through 消息15
        // at position 9; with 15 rows there are two pages, and the navigation number on the right
        // reads 2.
        assertTrue(runUntil(10000, () -> list.getAdapter().getCount() == 10));
        assertEquals("消息6", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("content"));
        assertEquals("消息15", ((java.util.Map<?, ?>) list.getAdapter().getItem(9)).get("content"));
        assertEquals("2", ((android.widget.TextView) history.findViewById(R.id.right_navigation_num)).getText().toString());

        // Moving right shows the older rows, the remaining five from 消息1 to 消息5.
        history.findViewById(R.id.navigation_right).performClick();
        assertTrue(runUntil(10000, () -> list.getAdapter().getCount() == 5));
        assertEquals("消息1", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("content"));
        assertEquals("2", ((android.widget.TextView) history.findViewById(R.id.left_navigation_num)).getText().toString());
    }
}
