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
import com.zenmetor.guardian.AttendanceActivity;
import com.zenmetor.guardian.R;
import com.zenmetor.util.Config;
import com.zenmetor.util.DatabaseHelper;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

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
}
