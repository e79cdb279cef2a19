/*
 * Holds the head image and the name, content and time text views of a message row, and fills them
 * from a MessageItemData.
 */
package com.zenmetor.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmetor.adapter.MessageItemData;
import com.zenmetor.guardian.R;

public class MessageItem {
		
	public ImageView messageItemHead = null;
		
	public TextView messageItemName = null;
	
	public TextView messageItemContent = null;
	
	public TextView messageItemTime = null;
	
	/**
	 * A null view leaves every field null, so setMessageItemData then needs the holder to have
	 * been built from a real row view.
	 */
	public MessageItem(View v) {
		if (v != null) {
			messageItemHead = (ImageView)v.findViewById(R.id.message_item_head);
			messageItemName = (TextView)v.findViewById(R.id.message_item_name);
			messageItemContent = (TextView)v.findViewById(R.id.message_item_content);
			messageItemTime = (TextView)v.findViewById(R.id.message_item_time);
		}
	}

	/**
	 * Null data leaves the row showing its previous values.
	 */
	public void setMessageItemData(MessageItemData data) {
		if (data != null) {
			messageItemHead.setImageResource(data.messageHeadResID);
			messageItemName.setText(data.messageName);
			messageItemContent.setText(data.messageContent);
			messageItemTime.setText(data.messageTime);
		}
	}
}
