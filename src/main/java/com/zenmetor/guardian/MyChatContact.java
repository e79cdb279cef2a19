package com.zenmetor.guardian;

/**
 * Holds a chat contact's user name, service name and chat state in private fields behind plain
 * getters and setters. Nothing checks the values, so any of them may be null.
 */
class MyChatContact {

	private String mUserName;
	private String mServiceName;
	private ChatUerEnum mChatState;
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}
	public String getServiceName() {
		return mServiceName;
	}
	public void setServiceName(String mServiceName) {
		this.mServiceName = mServiceName;
	}
	public ChatUerEnum getChatState() {
		return mChatState;
	}
	public void setChatState(ChatUerEnum mChatState) {
		this.mChatState = mChatState;
	}

}
