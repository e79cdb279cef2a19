/*
 * Assembles a leave request and hands it to the SMS app. Taps on the child, begin time, end time
 * and reason rows start picker screens for a result. Request codes 0 (begin), 1 (end), 2 (child)
 * and 3 (reason) tell the results apart in onActivityResult, which stores each choice in a field
 * and shows it. The send button combines the stored fields into a fixed sentence and opens an SMS
 * composer addressed to the chosen child's staff phone.
 */
package com.zenmetor.guardian;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmetor.adapter.AskForChildItemData;
import com.zenmetor.adapter.DateTimeSelectData;
import com.zenmetor.util.UIUtil;

public class AskSMSForLeaveActivity extends ActionBarActivity {

	private TextView mAskForChildNameText;

	private TextView mBeginTimeText;

	private TextView mEndTimeText;

	private TextView mAskForChildContentText;

	/**
	 * Each of the three selection fields stays null until its picker returns a "result" extra, and
	 * sending is blocked while any one of them is null.
	 */
	private AskForChildItemData mChildData = null;

	private DateTimeSelectData mBeginTimeData = null;

	private DateTimeSelectData mEndTimeData = null;

	/**
	 * Never null. A missing reason result resets it to "", so the message shows nothing where the
	 * reason would be.
	 */
	private String mAskForLeaveReason = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_ask_sms_for_leave);

		mAskForChildNameText = (TextView) findViewById(R.id.text_ask_sms_for_leave_child);
		RelativeLayout mAskForChildArea = (RelativeLayout) findViewById(R.id.area_ask_sms_for_leave_child);
		mAskForChildArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AskSMSForLeaveActivity.this,
						AskForChildSelectActivity.class);

				// Passes the current child's name so the picker can pre-check that row. On the
				// first pick no extras are sent.
				if (mChildData != null) {
					Bundle bundle = new Bundle();
					bundle.putString("content", mChildData.studentName);
					intent.putExtras(bundle);
				}

				startActivityForResult(intent, 2);
			}
		});

		mBeginTimeText = (TextView) findViewById(R.id.text_ask_sms_for_leave_begin_time);
		mEndTimeText = (TextView) findViewById(R.id.text_ask_sms_for_leave_end_time);

		RelativeLayout mBeginTimeArea = (RelativeLayout) findViewById(R.id.area_ask_sms_for_leave_begin_time);
		mBeginTimeArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AskSMSForLeaveActivity.this,
						DateTimeSelectActivity.class);
				// Both time rows start the same picker, and only the request code (0 for begin, 1
				// for end) decides which field the result fills.
				startActivityForResult(intent, 0);
			}

		});

		RelativeLayout mEndTimeArea = (RelativeLayout) findViewById(R.id.area_ask_sms_for_leave_end_time);
		mEndTimeArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AskSMSForLeaveActivity.this,
						DateTimeSelectActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		mAskForChildContentText = (TextView) findViewById(R.id.text_ask_sms_for_leave_reason);
		RelativeLayout mAskForChildContentArea = (RelativeLayout) findViewById(R.id.area_ask_sms_for_leave_reason);
		mAskForChildContentArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AskSMSForLeaveActivity.this,
						AskSMSForLeaveContentActivity.class);

				Bundle bundle = new Bundle();
				// Sends the current reason, "" at first, so the editor screen starts from what was
				// entered before.
				bundle.putString("content", mAskForLeaveReason);
				intent.putExtras(bundle);

				startActivityForResult(intent, 3);
			}
		});

		Button mAskForChildContentSend = (Button) findViewById(R.id.btn_send_sms);
		mAskForChildContentSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing child or time makes the tap do nothing, with no message to the user.
				// An empty reason is allowed.
				if (mChildData != null && mBeginTimeData != null
						&& mEndTimeData != null) {
					// For example, child "Li" with reason "fever" yields "敬爱的老师：我的孩子Li由于fever于" +
					// begin.dump() + "至" + end.dump() + "请假".
					String smsContent = "敬爱的老师：我的孩子" + mChildData.studentName
							+ "由于" + mAskForLeaveReason + "于"
							+ mBeginTimeData.dump() + "至"
							+ mEndTimeData.dump() + "请假";
					sendSMS(smsContent, mChildData.staffPhone);
				}
			}
		});
	}

	/**
	 * Uses ACTION_SENDTO with an smsto: URI and an "sms_body" extra, which opens the messaging app
	 * with the recipient and text filled in. The user still sends it there. If no app handles the
	 * intent, a toast says so.
	 */
	private void sendSMS(String smsBody, String dst) {
		Uri smsToUri = Uri.parse("smsto:" + dst);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		intent.putExtra("sms_body", smsBody);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可发送短信的应用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never checked. A result is taken whenever data carries extras, and a
		// cancelled picker that returns null data leaves the earlier choice unchanged.
		switch (requestCode) {
		case 0:
			if (data != null) {
				if (data.getExtras() != null) {
					mBeginTimeData = (DateTimeSelectData) data.getExtras()
							.getSerializable("result");
					if (mBeginTimeData != null) {
						mBeginTimeText.setText(mBeginTimeData.dump());
					}
				}
			}
			break;
		case 1:
			if (data != null) {
				if (data.getExtras() != null) {
					mEndTimeData = (DateTimeSelectData) data.getExtras()
							.getSerializable("result");
					if (mEndTimeData != null) {
						mEndTimeText.setText(mEndTimeData.dump());
					}
				}
			}
			break;
		case 2:
			if (data != null) {
				if (data.getExtras() != null) {
					mChildData = (AskForChildItemData) data.getExtras()
							.getSerializable("result");
					if (mChildData != null) {
						mAskForChildNameText.setText(mChildData.studentName);
					}
				}
			}
			break;
		case 3:
			if (data != null) {
				if (data.getExtras() != null) {
					// getString returns null when "result" is absent. The else branch restores ""
					// so the SMS never contains the text "null".
					mAskForLeaveReason = data.getExtras().getString(
							"result");
					if (mAskForLeaveReason != null) {
						mAskForChildContentText.setText(mAskForLeaveReason);
					} else {
						mAskForLeaveReason = "";
					}
				}
			}
			break;
		}
	}

}
