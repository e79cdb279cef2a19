/*
 * Shows a month-grid date picker bounded from a fixed past instant to five years ahead, with today
 * preselected and returned until another day is picked. Each pick is formatted as yyyy-MM-dd, split into year, month and day fields, and
 * echoed in a toast. The menu's confirm item returns those three fields to the caller as extras
 * and closes, while Home closes with no result.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenmetor.util.UIUtil;
import com.squareup.timessquare.CalendarPickerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 本地日历控件
 * 
 */
public class NativeCalendarActivity extends ActionBarActivity {

	/**
	 * Until a date is picked, these hold the preselected today, with the month counted from 1.
	 */
	private int calendarYear;
	private int calendarMouth;
	private int calendarDay;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    UIUtil.setStatusBarBg(this);
	    
	    setContentView(R.layout.activity_calendar_card_view);
	    
	    final Calendar nextYear = Calendar.getInstance();
	    nextYear.add(Calendar.YEAR, 5);
	    final Calendar shown = Calendar.getInstance();
	    calendarYear = shown.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, while a pick stores the one-based month parsed from text.
	    calendarMouth = shown.get(Calendar.MONTH) + 1;
	    calendarDay = shown.get(Calendar.DAY_OF_MONTH);
	    
	    final CalendarPickerView calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
	    final Date today = new Date();
	    final Date oldDate = new Date();
	    // A fixed epoch-millisecond value used as the earliest selectable date of the picker.
	    oldDate.setTime(1290876532190l);
	    calendar.init(oldDate, nextYear.getTime()) //
	    		.withSelectedDate(today);
	    calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
        	
            @Override public void onDateSelected(Date date) {
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            	
            	final String str = sdf.format(date);
            	// The offsets follow the yyyy-MM-dd pattern: for 2015-03-07, 0–4 gives 2015, 5–7
            	// gives "03" parsed to 3, and 8 onward gives 7.
            	calendarYear = Integer.valueOf(str.substring(0, 4));
            	calendarMouth = Integer.valueOf(str.substring(5, 7));
            	calendarDay = Integer.valueOf(str.substring(8));
            	Toast.makeText(NativeCalendarActivity.this, str, Toast.LENGTH_SHORT).show();
        	}

	        @Override public void onDateUnselected(Date date) {
	        }
	    });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_select_date_time, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish ();
			break;
		case R.id.btn_homework_classes:
			final Intent i = new Intent();
			// The extra keys are spelled year, mouth and day, and a receiver must read the same
			// keys.
			i.putExtra("year", calendarYear);
			i.putExtra("mouth", calendarMouth);
			i.putExtra("day", calendarDay);
			setResult(RESULT_OK, i);
			finish();
			break;
		default:
			break;
		}
		return true;
	  }
	}
