/*
 * Shows a pull-to-refresh list of information messages from InteractiveAdapter and opens
 * InformationDetailActivity when one is tapped. The adapter is built and loaded in onCreate, and
 * loadFreshData reloads it on every resume and switches an empty-state panel. The service
 * connection is opened in onResume and closed in onPause. New notices are posted as UINotifyType
 * events on the EventBus instead of being handled here.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenmetor.adapter.InformationHisItemData;
import com.zenmetor.adapter.InteractiveAdapter;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;
import de.greenrobot.event.EventBus;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

public class InformationActivity extends ActionBarActivity implements
InteractiveAdapter.OnInformationItemClickListener {

	InteractiveAdapter adapter = null;
	ListView listView = null;
	PullRefreshLayout listViewRefreshLayout = null;

	/**
	 * The connect callback is empty, so the connection is just held between onResume and onPause.
	 */
	ServiceConnector service = new ServiceConnector(this,new ServiceConnector.ServiceConnectListener() {

		@Override
		public void onConnected() {

		}
	});


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_information);

		adapter = new InteractiveAdapter(this, this);

		listView = (ListView) findViewById(R.id.information_list);
		listView.setAdapter(adapter);
		// The first load passes false; a pull-to-refresh repeats the call with true.
		adapter.loadFreshData(false);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listViewRefreshLayout= (PullRefreshLayout) findViewById(R.id.information_list_layout);
		listViewRefreshLayout
				.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Refreshing is cleared straight after the call, without waiting on any
						// callback.
						adapter.loadFreshData(true);
						listViewRefreshLayout
								.setRefreshing(false);
					}

				});
		// 先给个默认颜色不闪就是了
		Drawable drawable = getResources().getDrawable(android.R.drawable.title_bar);
		listView.setSelector(drawable);


		// onResume calls this again, so a fresh start reloads twice.
		loadFreshData();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			showAboutDialog();
			break;
		case R.id.action_change_account:{
			Intent intent = new Intent(this,LoginActivity.class);
			// With manualLogin set to true, LoginActivity shows its form even when credentials are
			// saved.
			intent.putExtra("manualLogin", true);
			startActivity(intent);
			finish();
		}
		break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	public void loadFreshData(){
		if(adapter != null){
			adapter.loadFreshData(false);
			listView.smoothScrollToPosition(
					adapter.getCount());
			listView.setSelection(adapter.getCount());
			LinearLayout informationNormal = (LinearLayout) findViewById(R.id.information_normal);
			// The panel shows only when the adapter is empty: a count of 0 makes it VISIBLE and a
			// count of 3 sets it to GONE. The null check covers layouts without that view.
			if(informationNormal != null){
				if(adapter.getCount() == 0)
					informationNormal.setVisibility(View.VISIBLE);
				else
					informationNormal.setVisibility(View.GONE);
			}
		}
	}

	public void onNewInformationCome(int readyCommand, boolean mHoldFront){
		// Wraps the command and the hold-front flag in a UINotifyType and posts it on the default
		// EventBus.
		EventBus.getDefault().post(new UINotifyType(readyCommand,mHoldFront));
	}

	 
	@Override
	protected void onPause() {
		service.disconnectService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		loadFreshData();
		service.connectService();
		super.onResume();
	}

	public void showAboutDialog()
	{
		// String.valueOf(1.1f) gives "1.1", which is appended to the about message.
		String ver = String.valueOf(1.1f);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.about_message) + ver)
		.setTitle(R.string.about)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// User clicked OK button
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//获取屏幕方向
		int ori = newConfig.orientation; 
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {

		}
		else { 
		}
	}

	@Override
	public void OnInformationItemClick(InformationHisItemData d) {
		Intent intent = new Intent(this, InformationDetailActivity.class);
		Bundle bundle=new Bundle();  
		// Passed as a Serializable under "informationdetail", the key InformationDetailActivity
		// reads back.
		bundle.putSerializable("informationdetail", d);
		intent.putExtras(bundle);
		startActivity(intent);

	}


}
