/*
 * Shows the signed-in guardian's name, school and one row per student, filled from the Profile
 * singleton each time the service connection comes up. The connection is opened in onResume and
 * closed in onPause, so the views are rebuilt on every return to the screen. The view fields are
 * bound in onCreate, which runs before onResume, and the connect callback depends on them being
 * set.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.Profile;
import com.zenmetor.util.UIUtil;
import com.zenmetor.widget.StudentInfoSubItem;

import java.util.HashMap;

public class PersonalActivity extends ActionBarActivity {

	TextView personalInfoName = null;
	TextView personalInfoSchool = null;
	LinearLayout personalInfoStudents=null;
	
	/**
	 * Profile is read only here, so the screen shows what Profile held at the moment of
	 * connecting.
	 */
	private ServiceConnector mService = new ServiceConnector(this, new ServiceConnector.ServiceConnectListener() {
		@Override
		public void onConnected() {
			
			personalInfoName.setText(Profile.getInstance().getName());
			personalInfoSchool.setText(Profile.getInstance().getSchool());
			
			// Cleared first because this runs on every resume; without it each return would append
			// another copy of every student row.
			personalInfoStudents.removeAllViews();
			// Each map is read with the keys stuname, school, grade and class; a key that is
			// absent makes get return null.
			for (HashMap<String, String> stuInfoItem : Profile.getInstance().getStudentsInfo()) {
				final StudentInfoSubItem subItem = new StudentInfoSubItem(PersonalActivity.this);
				subItem.mStudentInfoName.setText(stuInfoItem.get("stuname"));
				subItem.mStudentInfoSchool.setText(stuInfoItem.get("school"));
				// The sub-school line is always left blank.
				subItem.mStudentInfoSchoolSub.setText("");
				subItem.mStudentInfoGrade.setText(stuInfoItem.get("grade"));
				subItem.mStudentInfoClass.setText(stuInfoItem.get("class"));
				personalInfoStudents.addView(subItem);
			}
		}
	});

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIUtil.setStatusBarBg(this);
		
		setContentView(R.layout.activity_personal_information);
		

		personalInfoName = (TextView)findViewById(R.id.personal_info_name);
		personalInfoSchool = (TextView)findViewById(R.id.personal_info_school);
		personalInfoStudents = (LinearLayout)findViewById(R.id.guardian_students_info_content);
	}

	@Override
	protected void onResume() {
		// Connecting here and disconnecting in onPause keeps the binding open only while the
		// screen is in the foreground.
		mService.connectService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mService.disconnectService();
		super.onPause();
	}
	
	// 切换账号
	private void changeAccount() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Sets manualLogin to true for the login screen, then finishes this one so that Back does
		// not return here.
		intent.putExtra("manualLogin", true);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}
}
