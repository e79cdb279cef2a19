/*
 * Holds the five text views of a homework history row and copies a HomeworkHisItemData's type,
 * creation date, name, feedback and content into them.
 */
package com.zenmetor.widget;

import android.view.View;
import android.widget.TextView;

import com.zenmetor.adapter.HomeworkHisItemData;
import com.zenmetor.guardian.R;

public class HomeworkHisItem {
		
	public TextView pubHomeworkHisItemType = null;
	
	public TextView pubHomeworkHisItemDate = null;

	public TextView pubHomeworkHisItemContent = null;

	public TextView pubHomeworkHisItemFeedback = null;
	
	public TextView pubHomeworkHisItemName = null;
	
		
	/**
	 * A null view leaves every field null, and setMessageItemData would then fail on any non-null
	 * data, so the holder must be built from the row view.
	 */
	public HomeworkHisItem(View v) {
		if (v != null) {
			pubHomeworkHisItemType = (TextView)v.findViewById(R.id.text_homework_type);
			pubHomeworkHisItemDate = (TextView)v.findViewById(R.id.text_homework_date);
			pubHomeworkHisItemName = (TextView)v.findViewById(R.id.text_homework_name);
			pubHomeworkHisItemFeedback = (TextView)v.findViewById(R.id.text_homework_feedback);			
			pubHomeworkHisItemContent = (TextView)v.findViewById(R.id.text_homework_content);
		}
	}

	/**
	 * Null data leaves the views showing whatever they held before.
	 */
	public void setMessageItemData(HomeworkHisItemData data) {
		if (data != null) {
			pubHomeworkHisItemType.setText(data.msgType);
			pubHomeworkHisItemDate.setText(data.msgCreateDate);
			pubHomeworkHisItemName.setText(data.msgName);
			pubHomeworkHisItemFeedback.setText(data.msgFeedback);
			pubHomeworkHisItemContent.setText(data.msgContent);
		}
	}
}
