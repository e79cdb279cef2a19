/*
 * Shows the guardian's homework list in a pull-to-refresh ListView backed by HomeworkAdapter,
 * which loads its own rows through loadFreshData. onCreate wires the adapter and the refresh
 * gesture, and onResume reloads the list and toggles the empty-state layout every time the screen
 * returns to the foreground. A ServiceConnector is connected in onResume and disconnected in
 * onPause, so the link exists only while the activity is visible. Tapping a row hands its
 * HomeworkHisItemData to HomeworkDetailActivity under the "homeworkdetail" extra, and
 * onNewHomeworkCome rebroadcasts notifications on the default EventBus.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenmetor.adapter.HomeworkAdapter;
import com.zenmetor.adapter.HomeworkHisItemData;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;
import de.greenrobot.event.EventBus;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeworkActivity extends ActionBarActivity implements HomeworkAdapter.OnHomeworkInfoItemListener {

	HomeworkAdapter adapter = null;
	ListView listView = null;
	PullRefreshLayout listViewRefreshLayout = null;
	
	/**
	 * Service link with an empty connect callback; onResume and onPause below bound its lifetime.
	 */
	ServiceConnector service = new ServiceConnector(HomeworkActivity.this, new ServiceConnector.ServiceConnectListener(){

		@Override
		public void onConnected() {
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_homework);
		
		adapter = new HomeworkAdapter(this, this);
		
		listView = (ListView)findViewById(R.id.homework_list);
		listView.setAdapter(adapter);
		adapter.loadFreshData(false);
		// Transcript mode ALWAYS_SCROLL makes the list jump to its last row whenever the adapter's
		// data changes, so the newest entries stay in view.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		listViewRefreshLayout = (PullRefreshLayout) findViewById(R.id.homework_list_layout);
		listViewRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Passing true marks this reload as coming from the pull gesture; the spinner is
            	// cleared as soon as this call returns, not when any later work finishes.
            	adapter.loadFreshData(true);
            	listViewRefreshLayout.setRefreshing(false);
            }
        });
		
		Drawable d = getResources().getDrawable(android.R.drawable.title_bar);
		listView.setSelector(d);
		
		// Runs the activity-level reload as well, which also sets the empty-state layout's
		// visibility from the row count.
		loadFreshData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_change_account:
			Intent intent = new Intent(HomeworkActivity.this, LoginActivity.class);
			intent.putExtra("manualLogin", true);
			startActivity(intent);
			finish();
			break;
		case R.id.action_about:
			showAboutDialog();
			break;
		}
		// Every case falls through to the superclass, so the value reported for handled items is
		// whatever it returns.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads the adapter, moves the list to its end and shows the homework_normal layout only
	 * when the adapter has zero rows. Before onCreate has built the adapter, the call does
	 * nothing.
	 */
	public void loadFreshData(){
		if(adapter!=null){
			adapter.loadFreshData(false);
			// Targets position getCount(), one past the last index; with three rows that is
			// position 3.
			listView.smoothScrollToPosition(adapter.getCount());
			listView.setSelection(adapter.getCount());
			LinearLayout emptyLayout = (LinearLayout) this.findViewById(R.id.homework_normal);
			if(emptyLayout!=null){
				if(adapter.getCount()==0){
					emptyLayout.setVisibility(LinearLayout.VISIBLE);
				}else{
					emptyLayout.setVisibility(LinearLayout.GONE);
				}
			}
		}
	}
	
	/**
	 * Wraps the command code and save flag in a UINotifyType and posts it, so each subscriber on
	 * the default bus reacts on its own.
	 */
	public void onNewHomeworkCome(int aCmd, boolean isSave)
	{
		  EventBus.getDefault().post(new UINotifyType(aCmd, isSave));
		  
	}
	
	private void loadTestData(){
		ArrayList<Map<String,Object>> list =
			new ArrayList<Map<String,Object>>();
			
		Map<String, Object> item0 = new HashMap<String,Object>();
		item0.put("name", "李四");
		item0.put("date", CommonFunction.getCurDateToStr());
		item0.put("content", getJSONStr());
		list.add(item0);
		
		Map<String, Object> item1 = new HashMap<String,Object>();
		item1.put("name", "李四");
		item1.put("date", CommonFunction.getCurDateToStr());
		item1.put("content", getJSONStr());
		list.add(item1);
		
		Map<String, Object> item2 = new HashMap<String,Object>();
		item2.put("name", "李四");
		item2.put("date", CommonFunction.getCurDateToStr());
		item2.put("content", getJSONStr());
		list.add(item2);
		
		adapter.setAttendanceList(list);

	}
	
	private String getJSONStr()
	{	
		return  "{\"homework\" : [\"背诵3篇古诗\",\"听写6个词语\",\"读课文两遍\"]}";		
	}	

	@Override
    protected void onPause() {		 
		  service.disconnectService();		  
	      super.onPause();	      
	}
	
	@Override
	protected void onResume() {
		// Reloading here refreshes the list each time the user comes back to this screen, not only
		// on creation.
		loadFreshData();
		service.connectService();
		super.onResume();
		
	}
	
	public void showAboutDialog() {
		String ver = String.valueOf(1.1f);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.about_message) + ver)
				.setTitle(R.string.about)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	    {
	    	
	    }

	}
	
	/**
	 * The item object is put into the bundle as a Serializable, and HomeworkDetailActivity reads
	 * it back under the same "homeworkdetail" key.
	 */
	public void OnHomeworkInfoItemClick(HomeworkHisItemData d) {
		Intent intent = new Intent(HomeworkActivity.this, HomeworkDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("homeworkdetail", d);
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	
}
