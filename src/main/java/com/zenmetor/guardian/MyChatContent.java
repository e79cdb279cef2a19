package com.zenmetor.guardian;

/**
 * Holds one chat message's text and an isMine flag, set and read through plain accessors.
 */
class MyChatContent{

	private String mChatContent;
	private boolean mIsMine;
	public String getChatContent() {
		return mChatContent;
	}
	public void setChatContent(String mChatContent) {
		this.mChatContent = mChatContent;
	}
	public boolean isMine() {
		return mIsMine;
	}
	public void setIsMine(boolean mIsMine) {
		this.mIsMine = mIsMine;
	}
	

}
