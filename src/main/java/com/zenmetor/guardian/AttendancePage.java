/*
 * Fragment that shows attendance records in a pull-to-refresh list and opens a detail screen for a
 * tapped row. Once the activity exists, it wires the list, adapter, refresh listener and click
 * listener in createAttendanceList, then loads data. loadFreshData is public and does nothing
 * until that setup has run. onImageReady forwards image paths to the same adapter.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zenmetor.adapter.AttendanceAdpater;
import com.zenmetor.widget.PullToRefreshListView;

import java.util.Map;

public class AttendancePage extends Fragment {
	public int index = 0;
	AttendanceAdpater adapter = null;
	PullToRefreshListView lv = null;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.attendance_page,
				container, false);
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView returns the layout inflated in onCreateView, so the list exists by this point.
		createAttendanceList(getView());
	}
	/**
	 * Does nothing until createAttendanceList has built the adapter; afterwards it reloads and
	 * jumps to the last row, which the refresh header at position 0 puts at position 10 with 10
	 * items.
	 */
	public void loadFreshData() {
		if(this.adapter != null) {
			this.adapter.loadFreshData(false, null);
			this.lv.smoothScrollToPosition(adapter.getCount());
			this.lv.setSelection(adapter.getCount());
		}
	}
	public void onImageReady(long id, String path) {
		Log.i("Attendance", "image ready id:"+String.valueOf(id));
		// Requires createAttendanceList to have run, because the adapter is null before that.
		this.adapter.onImageReady(id, path);
	}
	public void createAttendanceList(View v) {
		lv = (PullToRefreshListView) v.findViewById(R.id.attendance_list);
		// ALWAYS_SCROLL keeps the list scrolled to the newest rows whenever the data changes.
		lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		//set pull down refresh listener
    	lv.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
    		@Override
    		public void onRefresh() {
    			// Reads the adapter field only when a pull happens, so assigning it below is in
    			// time; it passes true where loadFreshData passes false.
    			adapter.loadFreshData(true, null);
    			lv.onRefreshComplete();
    		} 
    	});
		adapter = new AttendanceAdpater(getActivity());
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(getActivity(), AttendanceDetailActivity.class);
				// Subtracts one from the list position before reading the adapter, so list row 1
				// reads item 0; the item must be a map holding String values under image_path and
				// content.
				@SuppressWarnings("unchecked")
				Map<String, Object>  map = (Map<String, Object>)adapter.getItem(position-1);
				i.putExtra("imagepath", (String)map.get("image_path"));
				i.putExtra("attendancetext", (String)map.get("content"));
				startActivity(i);
			}
		});
		Drawable d = getResources().getDrawable(android.R.drawable.title_bar);
		lv.setSelector(d);
		// Runs last so that the adapter check in loadFreshData passes.
		loadFreshData();
	}
	@Override
	public void onDestroy() {

		super.onDestroy();
	}
}
