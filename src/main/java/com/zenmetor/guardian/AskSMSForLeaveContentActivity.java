/*
 * Edits the reason of a leave request: starts from the "content" extra and returns the edited
 * text as the String extra "result". Home closes without a result.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zenmetor.util.UIUtil;

public class AskSMSForLeaveContentActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_ask_sms_for_leave_content);

		final EditText reasonText = (EditText) findViewById(R.id.edit_ask_sms_for_leave_content);
		if (getIntent().getExtras() != null) {
			reasonText.setText(getIntent().getExtras().getString("content"));
		}
		findViewById(R.id.btn_ask_sms_for_leave_content_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("result", reasonText.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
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
}
