/*
 * Drives the guardian screens under Robolectric. Rows are written straight into SQLite or through
 * DBServiceImpl, and children are added to the Profile singleton. Each test then clicks through
 * the screens and checks the next started activity, the intent extras or the views shown. daysAgo,
 * storeAttendance and child prepare data, while tapRow, popupButton and pick play user gestures.
 * The inherited answer, startNext, texts and tap carry results between screens.
 */
package com.zenmetor.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenmetor.adapter.HomeworkAdapter;
import com.zenmetor.adapter.HomeworkHisItemData;
import com.zenmetor.coreService.AppHost;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.HttpUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.Profile;
import com.zenmetor.widget.ImageEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppHost {

    /**
     * Formats a time the given number of days back with the same formatter the database uses, so
     * stored dates compare as text; 0 gives the current moment.
     */
    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return DatabaseHelper.sqlitDateFormat.format(c.getTime());
    }

    /**
     * Inserts one attendance row directly, with the content built from a name and the date so
     * tests can find it by text.
     */
    void storeAttendance(String date) {
        SQLiteDatabase db = new DatabaseHelper(app, Config.DatabaseName).getWritableDatabase();
        ContentValues row = new ContentValues();
        // A placeholder image path, so the row needs no download.
        row.put("image_path", "no_image");
        row.put("content", "赵小刚 " + date);
        row.put("date", date);
        db.insert("attendance", null, row);
        db.close();
    }

    /**
     * Each call appends a child to the profile; the order of calls sets the row order in the child
     * picker.
     */
    static void child(String name, String teacherPhone) {
        HashMap<String, String> info = new HashMap<>();
        info.put("stuname", name);
        info.put("phone", teacherPhone);
        Profile.getInstance().addStudentInfo(info);
    }

    /**
     * getChildAt only returns rows that are laid out, so position must be within the rows on
     * screen; the id passed is 0.
     */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    /**
     * The overflow menu item opens a popup window; the button is then found in the latest popup's
     * content view.
     */
    void popupButton(AttendanceActivity attendance, int id) {
        shadowOf(attendance).clickMenuItem(R.id.action_overflow);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /**
     * Month is taken as 1 to 12 and converted for DatePicker, which counts months from zero, so
     * month 12 is set as 11.
     */
    static void pick(DateTimeSelectActivity picker, int year, int month, int day, int hour, int minute) {
        ((DatePicker) picker.findViewById(R.id.date_select)).updateDate(year, month - 1, day);
        ((TimePicker) picker.findViewById(R.id.time_select)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.time_select)).setMinute(minute);
        // OK returns the chosen date and time to the screen that opened the picker.
        picker.findViewById(R.id.btn_date_time_ok).performClick();
    }

    @Test
    public void leaveRequestFromTheAttendancePopupComposesAnSmsToTheTeacher() {
        // Two children with different teacher phones, so the SMS address shows which child was
        // picked.
        child("赵小刚", "13900000011");
        child("赵小丽", "13900000012");
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        popupButton(attendance, R.id.btn_ask_for_leave);
        AskSMSForLeaveActivity leave = startNext(AskSMSForLeaveActivity.class).get();

        // With nothing filled in, sending must start no activity.
        leave.findViewById(R.id.btn_send_sms).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        leave.findViewById(R.id.area_ask_sms_for_leave_child).performClick();
        // Position 1 selects the second child added, so the SMS must go to that child's teacher
        // phone, the one ending in 12.
        answer(leave, AskForChildSelectActivity.class, s -> tapRow((ListView) s.findViewById(R.id.lt_ask_for_child_select), 1));
        leave.findViewById(R.id.area_ask_sms_for_leave_begin_time).performClick();
        // Start and end times each open their own picker and return separately.
        answer(leave, DateTimeSelectActivity.class, s -> pick(s, 2026, 12, 21, 8, 0));
        leave.findViewById(R.id.area_ask_sms_for_leave_end_time).performClick();
        answer(leave, DateTimeSelectActivity.class, s -> pick(s, 2026, 12, 22, 17, 30));
        leave.findViewById(R.id.area_ask_sms_for_leave_reason).performClick();
        answer(leave, AskSMSForLeaveContentActivity.class, s -> {
            ((EditText) s.findViewById(R.id.edit_ask_sms_for_leave_content)).setText("发烧");
            s.findViewById(R.id.btn_ask_sms_for_leave_content_ok).performClick();
        });
        leave.findViewById(R.id.btn_send_sms).performClick();

        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000012", sms.getDataString());
        // The body shows the minute as written, with 0 appearing as "0" and 30 as "30", and joins
        // child, reason and both times in one sentence.
        assertEquals("敬爱的老师：我的孩子赵小丽由于发烧于2026年12月21日 8:0至2026年12月22日 17:30请假", sms.getStringExtra("sms_body"));
    }

    @Test
    public void attendanceRecordOpensItsDetail() {
        // A single stored row, so it is at list position 0.
        storeAttendance("2026-12-01 07:40:00");
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        tapRow((ListView) attendance.findViewById(R.id.attendance_list), 0);

        // The detail screen must show the row's full content text.
        AttendanceDetailActivity detail = startNext(AttendanceDetailActivity.class).get();
        assertTrue(texts(detail.getWindow().getDecorView()).contains("赵小刚 2026-12-01 07:40:00"));
    }

    @Test
    public void calendarConfirmedWithoutATapSearchesToday() {
        // One row from yesterday and one from now, so a filter on today keeps exactly one.
        storeAttendance(daysAgo(1));
        storeAttendance(daysAgo(0));
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        ListView list = (ListView) attendance.findViewById(R.id.attendance_list);
        assertEquals(2, list.getAdapter().getCount());

        popupButton(attendance, R.id.btn_search);
        // Confirming from the menu without tapping a day searches today's date.
        answer(attendance, NativeCalendarActivity.class, s -> shadowOf(s).clickMenuItem(R.id.btn_homework_classes));

        assertEquals(1, list.getAdapter().getCount());
        // Only the date part is compared, because the list may not show the time.
        assertTrue(texts(list).contains(daysAgo(0).substring(0, 10)));
    }

    @Test
    public void sixMonthsKeepsARecordOf100DaysThroughAParameterReload() {
        // Writes the current parameters to disk first so the later load has a file to read.
        Parameter.getInstance().save(DiskUtil.getParameterFilePath());
        RecordsSaveInternalActivity periods = Robolectric.buildActivity(RecordsSaveInternalActivity.class).setup().get();
        ListView list = (ListView) periods.findViewById(R.id.lt_records_save_internal);
        // Row 4 must be the six-month entry before it is tapped.
        assertTrue(texts(list.getChildAt(4)).contains("6个月"));
        tapRow(list, 4);

        // Reloading from disk shows the choice was saved, not just held in memory.
        Parameter.getInstance().load(DiskUtil.getParameterFilePath());
        storeAttendance(daysAgo(100));
        storeAttendance(daysAgo(200));
        // Removes attendance rows older than the number of days the reloaded setting yields.
        new DBServiceImpl().clearOldRecordByDays(app, "attendance", Parameter.getInstance().getRecordSaveInternalToDays());

        SQLiteDatabase db = new DatabaseHelper(app, Config.DatabaseName).getReadableDatabase();
        Cursor left = db.rawQuery("select date from attendance", null);
        // The 100-day row is kept and the 200-day row removed, so six months must convert to
        // between 100 and 199 days.
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(daysAgo(100).substring(0, 10), left.getString(0).substring(0, 10));
        left.close();
        db.close();
    }

    @Test
    public void aboutRowsOpenTheirWebPages() throws Exception {
        AboutProductionActivity about = Robolectric.buildActivity(AboutProductionActivity.class).setup().get();
        // The three arrays are parallel: row i opens screens[i], which must load pages[i].
        int[] rows = {R.id.area_about_production_introduction, R.id.area_about_production_manual,
                R.id.area_about_help_feedback, R.id.area_about_question_and_answer};
        Class<?>[] screens = {ProductionIntroduceActivity.class, ProductMaunalActivity.class, HelpFeedbackActivity.class,
                QuestionAndAnswerActivity.class};
        String[] pages = {Config.ProductionIntroduceAPI, Config.ProductionMaunalAPI, "http://www.feedback-site.example/html/response",
                Config.QuestionAndAnswerAPI};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            // Each target screen must be HelpFeedbackActivity or a subclass of it, or asSubclass
            // throws ClassCastException, since all four share the same web view layout.
            HelpFeedbackActivity page = (HelpFeedbackActivity) startNext(screens[i].asSubclass(HelpFeedbackActivity.class)).get();
            WebView web = (WebView) page.findViewById(R.id.webview_help_feedback);
            // Copied into a local variable that is effectively final for the lambda.
            String url = pages[i];
            assertTrue(runUntil(5000, () -> url.equals(shadowOf(web).getLastLoadedUrl())));
        }
    }

    @Test
    public void homeworkAndNoticeRowsOpenTheirDetails() throws Exception {
        DBServiceImpl db = new DBServiceImpl();
        // ishomework 2 together with feedback_content stores one feedback entry with the homework.
        db.addRecord(app, new JSONObject("{id:'21',date:'2026-12-01 16:00:00',name:'赵小刚',sender:'张老师',subject:'语文',detail:['抄写生字'],"
                + "ishomework:2,feedback_content:'已抄写三遍'}"), "homework");
        // a picture as HttpUtil saves a downloaded one
        File picture = new File(DiskUtil.getCurrentImageFolderPath(), "21.jpg");
        // The file is named after the homework id.
        Files.copy(Paths.get("stubs/backend/images/homework.png"), picture.toPath());
        // Registering the path against id 21 is what lets the detail screen show an image.
        db.saveHomeworkImageByHomeworkID(app, "21", picture.getPath());
        db.addRecord(app, new JSONObject("{id:'22',date:'2026-12-01 09:00:00',name:'实验小学',sender:'教务处',title:'放假',content:'元旦放假三天。'}"),
                "info");

        HomeworkActivity homework = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        assertTrue(tap(homework.getWindow().getDecorView(), "抄写生字"));
        HomeworkDetailActivity detail = startNext(HomeworkDetailActivity.class).get();
        assertEquals("抄写生字", ((EditText) detail.findViewById(R.id.text_homework_content)).getText().toString());
        ListView feedback = (ListView) detail.findViewById(R.id.lt_homework_feedback_list);
        assertEquals(1, feedback.getAdapter().getCount());
        // The feedback list holds exactly the one stored entry.
        assertEquals("已抄写三遍", ((java.util.Map<?, ?>) feedback.getAdapter().getItem(0)).get("feedback_content"));
        // Tapping the picture opens the viewer, which receives the file path in the "pic" extra.
        detail.findViewById(R.id.image_detail_homework_content).performClick();
        HomeworkDetailImageViewActivity viewer = startNext(HomeworkDetailImageViewActivity.class).get();
        assertEquals(picture.getPath(), viewer.getIntent().getStringExtra("pic"));
        // A non-null drawable means the viewer decoded the file.
        assertTrue(((ImageView) viewer.findViewById(R.id.edit_homework_imgEditor)).getDrawable() != null);

        InformationActivity notices = Robolectric.buildActivity(InformationActivity.class).setup().get();
        // The notice is found by its content text, then its detail must show both title and
        // content.
        assertTrue(tap(notices.getWindow().getDecorView(), "元旦放假三天。"));
        InformationDetailActivity notice = startNext(InformationDetailActivity.class).get();
        assertEquals("放假", ((TextView) notice.findViewById(R.id.text_notification_title)).getText().toString());
        assertEquals("元旦放假三天。", ((EditText) notice.findViewById(R.id.text_notification_content)).getText().toString());
    }

    @Test
    public void aHomeworkRowDrawnInAnotherRowsViewOpensItsOwnPicture() throws Exception {
        DBServiceImpl db = new DBServiceImpl();
        db.addRecord(app, new JSONObject("{id:'31',date:'2026-12-01 16:00:00',name:'赵小刚',sender:'张老师',subject:'语文',detail:['抄写生字']}"),
                "homework");
        db.addRecord(app, new JSONObject("{id:'32',date:'2026-12-02 16:00:00',name:'赵小刚',sender:'张老师',subject:'语文',detail:['背课文']}"),
                "homework");
        File picture = new File(DiskUtil.getCurrentImageFolderPath(), "32.jpg");
        Files.copy(Paths.get("stubs/backend/images/homework.png"), picture.toPath());
        db.saveHomeworkImageByHomeworkID(app, "32", picture.getPath());

        HomeworkActivity homework = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        ListView list = (ListView) homework.findViewById(R.id.homework_list);
        // the list draws the row without a picture in the view of the one with it
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        row.findViewById(R.id.area_homework_information).performClick();
        // The clicked row sends its data in the "homeworkdetail" extra.
        HomeworkHisItemData opened = (HomeworkHisItemData) shadowOf(app).getNextStartedActivity().getSerializableExtra("homeworkdetail");
        assertEquals("抄写生字", opened.msgContent);
        // An empty image path proves row 0 did not keep row 1's picture from the reused view.
        assertEquals("", opened.msgImagePath);
    }

    @Test
    public void aHomeworkRowBoundAgainWhileItsPictureLoadsAsksForItOnce() throws Exception {
        // Signs in first so the adapter's picture request can reach the backend.
        assertTrue(HttpUtil.getInstance().auth(app, "13800000001", "guardian1"));
        DBServiceImpl db = new DBServiceImpl();
        db.addRecord(app, new JSONObject("{id:'2001',date:'2026-12-01 16:00:00',name:'王小明',sender:'张老师',subject:'语文',detail:['背诵古诗两首']}"),
                "homework");
        HomeworkAdapter rows = new HomeworkAdapter(app, null);
        // Loads the one stored homework row into the adapter before it is bound.
        rows.loadFreshData(false);
        ListView list = new ListView(app);
        // the download waits for HttpUtil until the row is bound again, as on a slow network
        synchronized (HttpUtil.class) {
            // Row 0 is bound twice, the second time into the view from the first, while the first
            // request is still held up.
            rows.getView(0, rows.getView(0, null, list), list);
        }

        // After the lock is released the picture path must appear for the row.
        assertTrue(runUntil(10000, () -> db.getHomeworkImageByHomeworkID(app, "2001") != null));
        // A fixed two-second pause so a second download, if one had started, would also finish.
        runUntil(2000, () -> false);
        // The image folder must hold exactly one file, so both bindings together fetched the
        // picture once.
        assertEquals(1, new File(DiskUtil.getCurrentImageFolderPath()).list().length);
    }

    @Test
    public void homeworkPictureViewerCropsAWidePicture() throws Exception {
        File picture = new File(DiskUtil.getCurrentImageFolderPath(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 400 by 200 bitmap, twice as wide as it is tall, saved as PNG for the viewer to
            // open.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HomeworkDetailImageViewActivity viewer = Robolectric.buildActivity(HomeworkDetailImageViewActivity.class,
                new Intent(app, HomeworkDetailImageViewActivity.class).putExtra("pic", picture.getPath())).setup().get();

        // A non-null selection bitmap means the editor produced a cropped area from the wide
        // picture.
        assertNotNull(((ImageEditor) viewer.findViewById(R.id.edit_homework_imgEditor)).getSelectAreaBitmap());
    }
}
