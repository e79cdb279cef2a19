/*
 * Shows the child's attendance records in a pull-to-refresh list backed by AttendanceAdpater.
 * Records can be reloaded in full or filtered to one date picked in NativeCalendarActivity. An
 * overflow popup offers the date search and a leave request. Tapping a record opens
 * AttendanceDetailActivity with its image path and text. The activity binds a ServiceConnector
 * while in the foreground and exposes hooks that pass image-ready notices to the adapter and post
 * new-attendance notices on the EventBus.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenmetor.adapter.AttendanceAdpater;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.Config;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;
import de.greenrobot.event.EventBus;
import com.zenmetor.widget.ImageEditor;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

import java.util.Map;

public class AttendanceActivity extends ActionBarActivity {

	/**
	 * Created in createAttendanceList. loadFreshData checks it for null, but the refresh listener,
	 * the handler and onImageReady use it directly.
	 */
	AttendanceAdpater adapter = null;

	ListView listView = null;

	PullRefreshLayout listViewRefreshLayout = null;

	private DBServiceImpl mDBImpl = new DBServiceImpl();

	/**
	 * The popup, its anchor and its offsets are all set by popupInit, which runs from
	 * onCreateOptionsMenu.
	 */
	private PopupWindow popWind;
	private View popView;
	private View parentView;
	private int xOffset;
	private int yOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIUtil.setStatusBarBg(this);

		setContentView(R.layout.activity_attendance);

		listView = (ListView) findViewById(R.id.attendance_list);

		listViewRefreshLayout = (PullRefreshLayout) findViewById(R.id.attendance_list_layout);

		// Must run before loadFreshData, because loadFreshData does nothing while adapter is still
		// null.
		createAttendanceList(listView);

		// onResume calls loadFreshData again, so a fresh start loads the list twice.
		loadFreshData(null);

	}

	/**
	 * yOffset places the popup just under the action bar. For example, a visible frame top of 50
	 * px and an action bar of 112 px give 50 + 112 + 10 = 172 px. xOffset is 5 dp converted to
	 * pixels.
	 */
	public void popupInit() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		yOffset = frame.top + getSupportActionBar().getHeight() + 10;
		xOffset = ImageEditor.dip2px(this, 5);
		parentView = getLayoutInflater().inflate(R.layout.activity_attendance,
				null);
		popView = getLayoutInflater().inflate(
				R.layout.popwindow_current_attendance, null);
		popView.findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AttendanceActivity.this,
								NativeCalendarActivity.class);
						// CalendarResultFlag is handled in onActivityResult, which turns the picked
						// date into a search.
						startActivityForResult(intent, Config.CalendarResultFlag);
						if (popWind != null) {
							popWind.dismiss();
						}
					}
				});

		popView.findViewById(R.id.btn_ask_for_leave).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AttendanceActivity.this,
								AskSMSForLeaveActivity.class);
						startActivity(intent);
						if (popWind != null) {
							popWind.dismiss();
						}
					}
				});

		// The popup is 150 dp wide, wraps its height and is focusable. The background drawable is
		// set along with setOutsideTouchable so a touch outside the popup dismisses it.
		popWind = new PopupWindow(popView, ImageEditor.dip2px(this, 150),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popWind.setBackgroundDrawable(new BitmapDrawable(this.getResources(),
				(Bitmap) null));
		popWind.setOutsideTouchable(true);
		popWind.setAnimationStyle(R.style.AnimationFade);
	}

	/**
	 * Needs popupInit to have run, since popWind is null before then. The overflow item that calls
	 * this comes from the same onCreateOptionsMenu that runs popupInit.
	 */
	public void popShow() {
		popWind.showAtLocation(parentView, Gravity.TOP | Gravity.RIGHT,
				xOffset, yOffset);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pubhomework, menu);

		// Rebuilds the popup each time the options menu is created, replacing any earlier
		// instance.
		popupInit();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_overflow:
			popShow();
			break;

		default:
			break;
		}
		return true;
	}

	public int index;

	public void createAttendanceList(ListView list) {

		if (list != null) {
			// With ALWAYS_SCROLL, the list jumps to its bottom whenever the adapter's data
			// changes.
			list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

			// 设置刷新时的动作
			listViewRefreshLayout
					.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// A pull passes true and no date. The refreshing indicator is cleared
							// as soon as this call returns.
							adapter.loadFreshData(true, null);
							listViewRefreshLayout.setRefreshing(false);
						}
					});

			adapter = new AttendanceAdpater(this);

			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(AttendanceActivity.this,
							AttendanceDetailActivity.class);
					// The adapter item is a map. Its "image_path" and "content" go to the detail
					// screen as "imagepath" and "attendancetext", and a null item opens nothing.
					Map<String, Object> item = (Map<String, Object>) adapter
							.getItem(position);
					if (item != null) {
						intent.putExtra("imagepath",
								(String) item.get("image_path"));
						intent.putExtra("attendancetext",
								(String) item.get("content"));
						startActivity(intent);
					}
				}
			});

			// 设置选中时的颜色
			Drawable drawable = getResources().getDrawable(
					android.R.drawable.title_bar);
			list.setSelector(drawable);
		}
	}

	/**
	 * searchDate is null for a full reload, or a "yyyy-MM-dd" string from the calendar. Scrolling
	 * to getCount(), one past the last index, brings the newest row into view. The empty-state
	 * layout shows only when the adapter returns no rows.
	 */
	public void loadFreshData(String searchDate) {

		if (adapter != null) {
			adapter.loadFreshData(false, searchDate);
			listView.smoothScrollToPosition(adapter.getCount());
			listView.setSelection(adapter.getCount());

			LinearLayout attendanceNormal = (LinearLayout) findViewById(R.id.attendance_normal);

			if (attendanceNormal != null) {
				if (adapter.getCount() == 0) {
					attendanceNormal.setVisibility(View.VISIBLE);
				} else {
					attendanceNormal.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Forwards the image path for record id to the adapter, which matches it to the row with that
	 * id.
	 */
	public void onImageReady(long id, String path) {
		Log.i("Attendance", "image ready id:" + String.valueOf(id));
		adapter.onImageReady(id, path);
	}

	public void onNewAttendanceCome(int readCommand, boolean isSave) {
		// Posts a UINotifyType carrying the command and save flag. Subscribers registered with
		// EventBus receive it.
		EventBus.getDefault().post(new UINotifyType(readCommand, isSave));
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, normally
	 * the main thread, so this code can touch views. Message 0 redraws the list and scrolls to the
	 * newest row.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				listView.smoothScrollToPosition(adapter.getCount());
				listView.setSelection(adapter.getCount());
				break;
			}
		};
	};

	ServiceConnector service = new ServiceConnector(this,
			new ServiceConnector.ServiceConnectListener() {

				@Override
				public void onConnected() {

				}
			});

	@Override
	protected void onPause() {
		// Disconnecting in onPause and connecting in onResume keeps the service bound only while
		// the screen is in the foreground.
		service.disconnectService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 加载数据
		loadFreshData(null);
		service.connectService();
		super.onResume();
	}

	public void showAboutDialog() {
		// Builds the version text from the constant 1.1f, giving "1.1", which is appended to the
		// about message.
		String ver = String.valueOf(1.1f);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.about_message) + ver)
				.setTitle(R.string.about)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog about = builder.create();
		about.show();

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// All three orientation branches are empty, so only the superclass handling applies.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Config.CalendarResultFlag:
			if (RESULT_OK == resultCode) {
				// With RESULT_OK but null data, searchDate stays "" rather than null and is still
				// passed to loadFreshData.
				String searchDate = "";
				if (data != null) {
					// The month is read from the key "mouth". Any missing key defaults to 0, so
					// with no extras at all the result is "0000-00-00".
					searchDate = String.format("%04d-%02d-%02d",
							data.getIntExtra("year", 0),
							data.getIntExtra("mouth", 0),
							data.getIntExtra("day", 0));
				}
				loadFreshData(searchDate);
			}
			break;
		}

	}
}
