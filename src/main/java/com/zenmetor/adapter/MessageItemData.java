/*
 * Plain fields for one conversation row; MessageAdapter matches rows by recvPhoneNumber and
 * searches on messageName.
 */
package com.zenmetor.adapter;

public class MessageItemData {
	public String phoneNumber;
	public String phoneServiceName;
	public int messageHeadResID;
	public String messageName;

	public String messageTime;

	public String recvPhoneNumber;
	public String recvPhoneServiceNumber;
	
	public String messageContent;
	
	public MessageItemData()
	{
		
	}
}
