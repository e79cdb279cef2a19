/*
 * Displays one homework item's fields, its optional image and its feedback list, and reopens the
 * image in HomeworkDetailImageViewActivity when tapped. The item comes from three sources checked
 * in order, each overriding the one before: the system's saved-state bundle, a bundle held in
 * CommonFunction.ActivityBundleCache under this class's name, and the "homeworkdetail" intent
 * extra. onSaveInstanceState writes the item under "detaildata" into both the system bundle and
 * that shared cache. Feedback rows arrive through a DBServiceImpl callback and are bound to the
 * list only when the callback reports type 0.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenmetor.adapter.HomeworkHisItemData;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeworkDetailActivity extends ActionBarActivity{

	private TextView pubHomeworkHisItemType;
	private TextView pubHomeworkHisItemDate;
	private TextView pubHomeworkHisItemName;
	private TextView pubHomeworkHisItemSender;
	private EditText pubHomeworkHisItemContent;
	private TextView pubHomeworkHisItemFeedback;
	
	private ListView mHomeworkFeedbackList;
	/**
	 * Starts as an empty item, so the views can still be filled when no source supplies data.
	 */
	private HomeworkHisItemData mHomeworkInfoData = new HomeworkHisItemData();
	/**
	 * Holds a copy of the item's image path for the click handler; it keeps its initial value when
	 * the item has no image.
	 */
	private String mHomeworkDetailImagePath = "";
	
	private DBServiceImpl mDBImpl = new DBServiceImpl();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_homework_detail);
		
		ImageView mHomeworkDetailImage = (ImageView)this.findViewById(R.id.image_detail_homework_content);
		
		// The listener reads the path field at click time, so it sees the value assigned further
		// down in onCreate.
		mHomeworkDetailImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				Intent intent = new Intent(HomeworkDetailActivity.this, HomeworkDetailImageViewActivity.class);
				intent.putExtra("pic", mHomeworkDetailImagePath);
                startActivity(intent);
			}
		});
		
		pubHomeworkHisItemType = (TextView)this.findViewById(R.id.text_homework_type);
		pubHomeworkHisItemDate = (TextView)this.findViewById(R.id.text_homework_date);
		pubHomeworkHisItemName = (TextView)this.findViewById(R.id.text_homework_name);
		pubHomeworkHisItemSender = (TextView) this.findViewById(R.id.homework_detail_sender_name);
		pubHomeworkHisItemContent = (EditText)this.findViewById(R.id.text_homework_content);
		
		mHomeworkFeedbackList = (ListView)this.findViewById(R.id.lt_homework_feedback_list);
		
		// A cached bundle replaces whatever the system passed in, so state saved by
		// onSaveInstanceState is reused even when the system bundle is null.
		if(CommonFunction.ActivityBundleCache.containsKey(HomeworkDetailActivity.class.toString()))
			savedInstanceState=CommonFunction.ActivityBundleCache.get(HomeworkDetailActivity.class.toString());				

		if(savedInstanceState!=null){
			if(savedInstanceState.getSerializable("detaildata")!=null)
				mHomeworkInfoData = new HomeworkHisItemData((HomeworkHisItemData) savedInstanceState.getSerializable("detaildata"));
		}
		
		// The intent extra is applied last, so a launch from a list shows the tapped item rather
		// than any restored one.
		if(this.getIntent().getExtras()!=null)
			if(this.getIntent().getExtras().getSerializable("homeworkdetail")!=null){
				mHomeworkInfoData = (HomeworkHisItemData) this.getIntent().getExtras().getSerializable("homeworkdetail");
			}
		
		if(mHomeworkInfoData != null){
			if(mHomeworkInfoData != null){
				// The image view is loaded only when the path is non-null and non-empty; otherwise
				// it keeps its layout image and a click passes the unchanged path field.
				if(mHomeworkInfoData.msgImagePath != null && mHomeworkInfoData.msgImagePath.length() > 0){
					mHomeworkDetailImagePath = String.copyValueOf(mHomeworkInfoData.msgImagePath.toCharArray());
					Uri uri = Uri.fromFile(new File(mHomeworkInfoData.msgImagePath));
					mHomeworkDetailImage.setImageURI(uri);
				}
				pubHomeworkHisItemType.setText(mHomeworkInfoData.msgType);
				pubHomeworkHisItemDate.setText(mHomeworkInfoData.msgCreateDate);
				pubHomeworkHisItemName.setText(mHomeworkInfoData.msgName);
				pubHomeworkHisItemSender.setText(mHomeworkInfoData.msgSender);
				pubHomeworkHisItemContent.setText(mHomeworkInfoData.msgContent);
				// Feedback is looked up by msgFeedbackID, and of the callback methods only
				// resultMapList acts on what it receives.
				mDBImpl.getAllFeedbackByHomeworkID(getApplicationContext(), mHomeworkInfoData.msgFeedbackID, new Utils.MyCallBack(){

					@Override
					public void result(int type, String str) {
						
					}

					@Override
					public void result(int type, int data) {
					}

					@Override
					public void resultList(int type, List<String> strList) {
					}

					@Override
					public void resultMaps(int type, HashMap<String, String> strMap) {
						
					}

					@Override
					public void resultMapList(int type, List<HashMap<String, String>> strMapList) {
						switch(type){
						case 0:
							// A null result leaves the list without an adapter; an empty list
							// binds an adapter with no rows.
							if(strMapList == null)
								break;
							// Each row map is reduced to its "date" and "feedback_content" values;
							// a row with three keys yields a two-key item, and a missing key
							// becomes a null value.
							List<HashMap<String,Object>> feedbackContentListDatas = new ArrayList<HashMap<String, Object>>();
							for( HashMap<String,String> feedbackContent : strMapList){
								HashMap<String,Object> feedbackItem = new HashMap<String, Object>();
								feedbackItem.put("date", feedbackContent.get("date"));
								feedbackItem.put("feedback_content", feedbackContent.get("feedback_content"));
								feedbackContentListDatas.add(feedbackItem);
							}
							
							// The key array and the view-id array pair up by position, so
							// feedback_content fills the content view and date fills the date
							// view; reordering one array without the other swaps them.
							mHomeworkFeedbackList.setAdapter(new SimpleAdapter(HomeworkDetailActivity.this, feedbackContentListDatas, 
									R.layout.list_homework_feedback_item, 
									new String[]{"feedback_content", "date"},
									new int[]{R.id.text_homework_feedback_item_content, R.id.text_homework_feedback_item_date}));
							break;
						}
					}});
					
				}
			}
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
	public void onSaveInstanceState(Bundle savedInstanceState) { 
	    // Storing the same bundle in the static cache lets onCreate recover the item from it the
	    // next time this activity is created.
	    savedInstanceState.putSerializable("detaildata", mHomeworkInfoData); 
	    CommonFunction.ActivityBundleCache.put(HomeworkDetailActivity.class.toString(), savedInstanceState);
	    
	    super.onSaveInstanceState(savedInstanceState); 
	  }
	
}
