/*
 * Holds one chat message; a non-null sender, whatever its value, makes it a self message and
 * selects Config.SelfMessageView.
 */
package com.zenmetor.adapter;

import com.zenmetor.util.Config;

public class MessageData {

	public String message;
	public String date;
	public String name;
	
	public String sender = null;
	public String receiver = null;
	
	public MessageData()
	{
	}
	
	public boolean isSelfMessage()
	{
		if(sender != null){
			return true;
		}else{
			return false;
		}
	}
	
	public int getViewType()
	{
		return isSelfMessage()? Config.SelfMessageView : Config.RemoteMessageView;
	}
}
