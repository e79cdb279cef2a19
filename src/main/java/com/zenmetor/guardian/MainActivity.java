/*
 * The main screen after login: five tabs, attendance, homework, scores, notices and contacts,
 * each a page that loads its own data when it is shown. The ServiceConnector is bound from
 * onResume to onPause; it hands the service's replies to the methods below, which pass them on to
 * the pages, as it does the notices other screens post on EventBus while it is behind them. The
 * options menu opens the screens that are not tabs.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.Config;
import com.zenmetor.util.ContactEntity;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;

import de.greenrobot.event.EventBus;

public class MainActivity extends ActionBarActivity {

	private static final String[] TAB_TITLES = {"考勤", "作业", "成绩", "通知", "通讯录"};
	private static final int[] TAB_IDS = {R.id.tab_attendance, R.id.tab_homework, R.id.tab_score, R.id.tab_notice, R.id.tab_contact};
	private static final int CONTACT_TAB = 4;

	private final AttendancePage mAttendancePage = new AttendancePage();
	private final HomeworkPage mHomeworkPage = new HomeworkPage();
	private final ScorePage mScorePage = new ScorePage();
	private final InteractivePage mInteractivePage = new InteractivePage();
	private final ContactPage mContactPage = new ContactPage();
	private final Fragment[] mPages = {mAttendancePage, mHomeworkPage, mScorePage, mInteractivePage, mContactPage};
	private final TextView[] mTabs = new TextView[TAB_IDS.length];

	ServiceConnector service = new ServiceConnector(this, new ServiceConnector.ServiceConnectListener() {
		@Override
		public void onConnected() {
			askContacts();
		}
	});

	/**
	 * While the contacts page is shown, asks the service for the contacts again; the service
	 * answers only while its XMPP connection is up.
	 */
	public void askContacts() {
		if (mContactPage.isAdded())
			service.ServiceXMPPGetContacts();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_main);

		mAttendancePage.index = 0;
		mHomeworkPage.index = 1;
		mScorePage.index = 2;
		mInteractivePage.index = 3;
		mContactPage.index = CONTACT_TAB;
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int tab = i;
			mTabs[i] = (TextView) findViewById(TAB_IDS[i]);
			mTabs[i].setText(TAB_TITLES[i]);
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}
		showTab(Config.currentTabItem);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * A notice posted while another screen is in front, or none is bound: the page of its kind
	 * reloads as for the service's own message.
	 */
	public void onEventMainThread(UINotifyType notice) {
		onServiceCommand(notice.getNotifyTypeInt());
	}

	/**
	 * Puts the page of the tab in place of the one shown; the page loads its data as it comes up.
	 */
	private void showTab(int tab) {
		Config.currentTabItem = tab;
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == tab);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.main_page, mPages[tab]).commit();
	}

	@Override
	protected void onResume() {
		// The service blanks the account in memory when a login drops the MQTT session, so the
		// saved one is loaded again before the XMPP login that binding sends.
		Parameter.getInstance().load(DiskUtil.getParameterFilePath());
		service.connectService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		service.disconnectService();
		super.onPause();
	}

	public void NotifyContacts(ContactEntity contactEntity) {
		mContactPage.NotifyContacts(contactEntity);
	}

	public void NotifyContactNoReadChatsCount(ContactEntity contactEntity) {
		mContactPage.NotifyContactNoReadCount(contactEntity);
	}

	public void ShowAllNoReadChatCount(int count) {
		mTabs[CONTACT_TAB].setText(count > 0 ? TAB_TITLES[CONTACT_TAB] + "(" + count + ")" : TAB_TITLES[CONTACT_TAB]);
	}

	/**
	 * An attendance photo has been downloaded: the attendance page shows it if it has been shown.
	 */
	public void onImageReady(long id, String path) {
		if (mAttendancePage.isAdded())
			mAttendancePage.onImageReady(id, path);
	}

	/**
	 * A record or chat has arrived: the page of its kind reloads if it is shown.
	 */
	public void onServiceCommand(int command) {
		switch (command) {
		case Config.AttendanceReadyCommand:
			mAttendancePage.loadFreshData();
			break;
		case Config.HomeworkReadyCommand:
			mHomeworkPage.loadFreshData();
			break;
		case Config.ScoreReadyCommand:
			mScorePage.loadFreshData();
			break;
		case Config.InfoReadyCommand:
			mInteractivePage.loadFreshData();
			break;
		case Config.InterActiveReadyCommand:
			askContacts();
			break;
		}
	}

	public void ShowChatActivity(ChatPeerEntity peerEntity) {
		Intent intent = new Intent(this, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("chatpeer", peerEntity);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void ShowDisconnectedDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle("链接断开")
				.setMessage("操作如下？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeAccount();
					}
				})
				.setNeutralButton("保留", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						service.disconnectService();
						service.connectService();
					}
				}).create().show();
	}

	public void ShowStartMUCChatDialog() {
		new AlertDialog.Builder(this)
				.setTitle("群聊邀请")
				.setMessage("老师邀请您加入群聊")
				.setPositiveButton("加入", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MainActivity.this, GroupChatActivity.class));
					}
				})
				.setNegativeButton("取消", null).create().show();
	}

	private void changeAccount() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("manualLogin", true);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> screen = null;
		switch (item.getItemId()) {
		case R.id.action_personal:
			screen = PersonalActivity.class;
			break;
		case R.id.action_contacts:
			screen = ContactActivity.class;
			break;
		case R.id.action_interactive:
			screen = InteractiveActivity.class;
			break;
		case R.id.action_homework_history:
			screen = HomeworkHistoryActivity.class;
			break;
		case R.id.action_build_muc:
			screen = BuildMUCActivity.class;
			break;
		case R.id.action_records_save_internal:
			screen = RecordsSaveInternalActivity.class;
			break;
		case R.id.action_about_production:
			screen = AboutProductionActivity.class;
			break;
		case R.id.action_change_account:
			changeAccount();
			break;
		case R.id.action_about:
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.about_message) + String.valueOf(1.1f))
					.setTitle(R.string.about)
					.setPositiveButton("OK", null).create().show();
			break;
		}
		if (screen != null)
			startActivity(new Intent(this, screen));
		return true;
	}
}
