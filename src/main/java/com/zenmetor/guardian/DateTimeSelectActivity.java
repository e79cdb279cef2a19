/*
 * Lets the user pick a date and a time of day and returns them to the caller as a
 * DateTimeSelectData under the "result" extra, the month counted from 1. Home closes without a
 * result.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zenmetor.adapter.DateTimeSelectData;
import com.zenmetor.util.UIUtil;

public class DateTimeSelectActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_date_time_select);

		final DatePicker datePicker = (DatePicker) findViewById(R.id.date_select);
		final TimePicker timePicker = (TimePicker) findViewById(R.id.time_select);
		timePicker.setIs24HourView(true);
		findViewById(R.id.btn_date_time_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTimeSelectData data = new DateTimeSelectData();
				data.year = datePicker.getYear();
				// DatePicker counts months from 0.
				data.mouth = datePicker.getMonth() + 1;
				data.day = datePicker.getDayOfMonth();
				data.hoursOfDay = timePicker.getCurrentHour();
				data.minute = timePicker.getCurrentMinute();

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("result", data);
				intent.putExtras(bundle);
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
