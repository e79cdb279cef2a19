/*
 * Shows one attendance record: its photo and its "name date time" text, from the "imagepath" and
 * "attendancetext" extras. The photo path is treated as AttendanceAdpater treats it: a local
 * file is shown, a value starting with "no_image" shows the no-photo picture, and an http URL
 * shows the downloading picture while the list fetches the photo.
 */
package com.zenmetor.guardian;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmetor.util.Config;
import com.zenmetor.util.UIUtil;

import java.io.File;

public class AttendanceDetailActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_attendance_detail);

		ImageView photo = (ImageView) findViewById(R.id.attendance_detail_image);
		TextView text = (TextView) findViewById(R.id.attendance_detail_text);
		text.setText(getIntent().getStringExtra(Config.ActivityChange.AttendanceText));

		String path = getIntent().getStringExtra(Config.ActivityChange.ImagePath);
		if (path == null || path.indexOf(Config.AttendanceNoImage) == 0) {
			Picasso.with(this).load(R.drawable.zimu).into(photo);
		} else if (path.indexOf("http") == 0) {
			Picasso.with(this).load(R.drawable.downloading).into(photo);
		} else {
			Picasso.with(this).load(Uri.fromFile(new File(path))).into(photo);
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
}
