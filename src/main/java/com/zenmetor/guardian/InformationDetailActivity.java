/*
 * Displays one information message. It reads the serialized InformationHisItemData from the
 * launching intent and copies its type, date, sender name, title and content into the layout's
 * fields. If the extra is missing, the fields keep whatever the layout gives them.
 */
package com.zenmetor.guardian;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmetor.adapter.InformationHisItemData;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.util.UIUtil;

public class InformationDetailActivity extends ActionBarActivity {

	private InformationHisItemData mPubNotificationHisItemData = null;
	private DBServiceImpl mDBServiceImpl = new DBServiceImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_information_detail);

		// Both the extras bundle and the informationdetail entry are checked. A launch without
		// them leaves the data null instead of failing on the cast.
		if(getIntent().getExtras() != null &&
				getIntent().getExtras().getSerializable("informationdetail") != null)
			mPubNotificationHisItemData = (InformationHisItemData) getIntent().getExtras().getSerializable("informationdetail");
		TextView mPubNotificationTypeText = (TextView) findViewById(R.id.text_notification_type);
		TextView mPubNotificationDateText = (TextView) findViewById(R.id.text_notification_date);
		TextView mPubNotificationSenderText = (TextView) findViewById(R.id.text_notification_sender);
		TextView mPubNotificationTitleText = (TextView) findViewById(R.id.text_notification_title);
		EditText mPubNotificationContentText = (EditText) findViewById(R.id.text_notification_content);

		// This guard depends on the check above. With no data, none of the five setText calls run.
		if(mPubNotificationHisItemData != null){
			mPubNotificationTypeText.setText(mPubNotificationHisItemData.msgType );
			mPubNotificationDateText.setText(mPubNotificationHisItemData.msgCreateDate);
			mPubNotificationSenderText.setText(mPubNotificationHisItemData.msgName);
			mPubNotificationTitleText.setText(mPubNotificationHisItemData.msgTitle);
			mPubNotificationContentText.setText(mPubNotificationHisItemData.msgContent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home (up) button just closes this screen. Every other item is consumed and ignored.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}



}
