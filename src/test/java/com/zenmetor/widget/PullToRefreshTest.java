package com.zenmetor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmetor.coreService.AppHost;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.guardian.AttendanceActivity;
import com.zenmetor.guardian.InformationActivity;
import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PullToRefreshTest extends AppHost {
    private int refreshes = 0;

    static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    static void drag(View v, float fromY, float toY) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pullingTheListPastItsHeaderRefreshesUntilComplete() {
        PullToRefreshListView list = new PullToRefreshListView(app, null);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        list.setOnRefreshListener(() -> refreshes++);
        layOut(list);

        drag(list, 10, 30);
        assertEquals(0, refreshes);
        drag(list, 10, 300);
        assertEquals(1, refreshes);
        assertTrue(texts(list).contains("正在刷新..."));

        list.onRefreshComplete();
        assertTrue(texts(list).contains("下拉刷新"));
    }

    @Test
    public void draggingTheLayoutDownShowsRefreshingUntilTheScreenEndsIt() {
        PullRefreshLayout layout = new PullRefreshLayout(app, null);
        layout.addView(new ListView(app));
        layout.setOnRefreshListener(() -> refreshes++);
        layOut(layout);

        drag(layout, 300, 10);
        assertEquals(0, refreshes);
        drag(layout, 10, 300);
        assertEquals(1, refreshes);
        assertTrue(texts(layout).contains("正在刷新..."));
        drag(layout, 10, 300);
        assertEquals(1, refreshes);

        layout.setRefreshing(false);
        assertFalse(texts(layout).contains("正在刷新..."));
    }

    @Test
    public void attendanceScreenLoadsOlderRecordsOnAPull() {
        SQLiteDatabase db = new DatabaseHelper(app, Config.DatabaseName).getWritableDatabase();
        for (int day = 1; day <= 5; day++) {
            ContentValues row = new ContentValues();
            row.put("image_path", "no_image");
            row.put("content", "赵小刚 2026-12-0" + day + " 07:40:00");
            row.put("date", "2026-12-0" + day + " 07:40:00");
            db.insert("attendance", null, row);
        }
        db.close();
        AttendanceActivity screen = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.attendance_list);
        PullRefreshLayout layout = (PullRefreshLayout) screen.findViewById(R.id.attendance_list_layout);
        assertEquals(3, list.getAdapter().getCount());
        // the screen scrolls to the newest record; older ones are pulled in from the top
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        drag(layout, 10, 400);

        assertEquals(5, list.getAdapter().getCount());
        assertFalse(texts(layout).contains("正在刷新..."));
    }

    static String date(ListView list, int position) {
        return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("date");
    }

    @Test
    public void aPullOnADaysSearchKeepsItsRecordsInTimeOrder() throws Exception {
        DBServiceImpl records = new DBServiceImpl();
        records.addRecord(app, new JSONObject("{id:'1',date:'2026-12-02 07:40:00',name:'赵小刚'}"), "attendance");
        records.addRecord(app, new JSONObject("{id:'2',date:'2026-12-02 16:30:00',name:'赵小刚'}"), "attendance");
        records.addRecord(app, new JSONObject("{id:'3',date:'2026-12-01 07:40:00',name:'赵小刚'}"), "attendance");
        AttendanceActivity screen = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.attendance_list);
        // the day the calendar hands back
        screen.loadFreshData("2026-12-02");
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        drag(screen.findViewById(R.id.attendance_list_layout), 10, 400);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026-12-02 07:40:00", date(list, 0));
        assertEquals("2026-12-02 16:30:00", date(list, 1));
    }

    @Test
    public void pullsPageBackThroughNoticesThatShareADate() throws Exception {
        DBServiceImpl records = new DBServiceImpl();
        String[] dates = {"2026-12-14 09:00", "2026-12-13 09:00", "2026-12-12 09:00", "2026-12-11 09:00", "2026-12-10 09:00",
                "2026-12-09 09:00", "2026-12-08 09:00", "2026-12-07 09:00", "2026-12-06 09:00", "2026-12-05 09:00", "2026-12-05 09:00",
                "2026-12-04 09:00"};
        for (int i = 0; i < dates.length; i++) {
            records.addRecord(app, new JSONObject().put("id", String.valueOf(101 + i)).put("date", dates[i]).put("name", "实验小学")
                    .put("sender", "教务处").put("title", "通知" + i).put("content", "第" + i + "条"), "info");
        }
        InformationActivity screen = Robolectric.buildActivity(InformationActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.information_list);
        assertEquals(5, list.getAdapter().getCount());

        for (int pull = 0; pull < 2; pull++) {
            list.setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            drag(screen.findViewById(R.id.information_list_layout), 10, 400);
            // the list lays out its new rows first
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        assertEquals(dates.length, list.getAdapter().getCount());
        for (int i = 1; i < dates.length; i++) {
            assertTrue(date(list, i - 1).compareTo(date(list, i)) <= 0);
        }
    }
}
