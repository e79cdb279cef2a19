/*
 * Lists homework history entries in a vertical RecyclerView with dividers and default item
 * animations, filled from a fixed set of six sample items built in onCreate. HomeworkHisAdapter
 * reports clicks back through OnHomeworkClickListener. A content click opens
 * HomeworkDetailActivity with the item under "homeworkdetail", while a feedback click does
 * nothing.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.zenmetor.adapter.HomeworkHisAdapter;
import com.zenmetor.adapter.HomeworkHisItemData;
import com.zenmetor.widget.RecyclerDivider;

import java.util.ArrayList;
import java.util.List;

public class HomeworkHistoryActivity extends ActionBarActivity implements HomeworkHisAdapter.OnHomeworkClickListener{

	private RecyclerView mPubHomeworkHisList;
	private HomeworkHisAdapter mPubHomeworkHisAdapter;
	private LinearLayoutManager mLinearLayoutManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework_history);
		
		mPubHomeworkHisList = (RecyclerView) this.findViewById(R.id.lt_homework_history);
		mPubHomeworkHisAdapter = new HomeworkHisAdapter(this);
		mPubHomeworkHisList.setAdapter(mPubHomeworkHisAdapter);
		// The manager gets the application context, and the divider reads the orientation back
		// from it, so changing the orientation here changes both the layout and the dividers.
		mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mPubHomeworkHisList.setAdapter(mPubHomeworkHisAdapter);
		mPubHomeworkHisList.setLayoutManager(mLinearLayoutManager);
		mPubHomeworkHisList.setItemAnimator(new DefaultItemAnimator());
		mPubHomeworkHisList.addItemDecoration(new RecyclerDivider(this, mLinearLayoutManager.getOrientation()));
		// All six entries share type, date, sender name and content text; only msgFeedback varies,
		// and the third and sixth entries carry a different value from the rest.
		List<HomeworkHisItemData> homeworkHisDataList = new ArrayList<HomeworkHisItemData>();
		HomeworkHisItemData hisItemData = new HomeworkHisItemData();
		hisItemData.msgType = "语文";
		hisItemData.msgCreateDate = "2015-8-11";
		hisItemData.msgName = "张三";
		hisItemData.msgContent = "阿迪发放啊是短发是打发斯蒂芬地方郭德纲电饭锅电饭锅电饭锅电饭锅电饭锅电饭锅的双方各是大法官是电饭锅";
		hisItemData.msgFeedback = "未反馈";
		homeworkHisDataList.add(hisItemData);
		HomeworkHisItemData hisItemData1 = new HomeworkHisItemData();
		hisItemData1.msgType = "语文";
		hisItemData1.msgCreateDate = "2015-8-11";
		hisItemData1.msgName = "张三";
		hisItemData1.msgContent = "阿迪发放啊是短发是打发斯蒂芬地方郭德纲电饭锅电饭锅电饭锅电饭锅电饭锅电饭锅的双方各是大法官是电饭锅";
		hisItemData1.msgFeedback = "未反馈";
		homeworkHisDataList.add(hisItemData1);
		HomeworkHisItemData hisItemData2 = new HomeworkHisItemData();
		hisItemData2.msgType = "语文";
		hisItemData2.msgCreateDate = "2015-8-11";
		hisItemData2.msgName = "张三";
		hisItemData2.msgContent = "阿迪发放啊是短发是打发斯蒂芬地方郭德纲电饭锅电饭锅电饭锅电饭锅电饭锅电饭锅的双方各是大法官是电饭锅";
		hisItemData2.msgFeedback = "已反馈";
		homeworkHisDataList.add(hisItemData2);
		HomeworkHisItemData hisItemData3 = new HomeworkHisItemData();
		hisItemData3.msgType = "语文";
		hisItemData3.msgCreateDate = "2015-8-11";
		hisItemData3.msgName = "张三";
		hisItemData3.msgContent = "阿迪发放啊是短发是打发斯蒂芬地方郭德纲电饭锅电饭锅电饭锅电饭锅电饭锅电饭锅的双方各是大法官是电饭锅";
		hisItemData3.msgFeedback = "未反馈";
		homeworkHisDataList.add(hisItemData3);
		HomeworkHisItemData hisItemData4 = new HomeworkHisItemData();
		hisItemData4.msgType = "语文";
		hisItemData4.msgCreateDate = "2015-8-11";
		hisItemData4.msgName = "张三";
		hisItemData4.msgContent = "阿迪发放啊是短发是打发斯蒂芬地方郭德纲电饭锅电饭锅电饭锅电饭锅电饭锅电饭锅的双方各是大法官是电饭锅";
		hisItemData4.msgFeedback = "未反馈";
		homeworkHisDataList.add(hisItemData4);
		HomeworkHisItemData hisItemData5 = new HomeworkHisItemData();
		hisItemData5.msgType = "语文";
		hisItemData5.msgCreateDate = "2015-8-11";
		hisItemData5.msgName = "张三";
		hisItemData5.msgContent = "阿迪发放啊是短发是打发斯蒂芬地方郭德纲电饭锅电饭锅电饭锅电饭锅电饭锅电饭锅的双方各是大法官是电饭锅";
		hisItemData5.msgFeedback = "已反馈";
		homeworkHisDataList.add(hisItemData5);
		// Items are supplied only after the adapter, layout manager, animator and divider have all
		// been set on the RecyclerView.
		mPubHomeworkHisAdapter.setMessageItemsList(homeworkHisDataList);
		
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
		}
		// Always reports the item as handled, including ids other than home.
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

	@Override
	public void contentMoreClick(HomeworkHisItemData d) {
		Intent intent = new Intent(HomeworkHistoryActivity.this, HomeworkDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("homeworkdetail", new HomeworkHisItemData(d));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void feedbackClick(HomeworkHisItemData d) {
		
	}

}
