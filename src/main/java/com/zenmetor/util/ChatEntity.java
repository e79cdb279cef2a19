package com.zenmetor.util;

import java.io.Serializable;

/**
 * One chat message as stored in ofChatHistory and passed between the service and the chat
 * screens.
 */
public class ChatEntity implements Serializable {

	private String mChatContent;
	private String mSchoolName;
	private String mGradeName;
	private String mSenderName;
	private String mReceiverName;
	private String mCreateDate;
	private int mIsMine;
	private int mIsRead;

	public ChatEntity(String chatContent, String schoolName, String gradeName, String senderName, String receiverName, String createDate, int isMine, int isRead) {
		mChatContent = chatContent;
		mSchoolName = schoolName;
		mGradeName = gradeName;
		mSenderName = senderName;
		mReceiverName = receiverName;
		mCreateDate = createDate;
		mIsMine = isMine;
		mIsRead = isRead;
	}

	public String getChatContent() {
		return mChatContent;
	}

	public String getSchoolName() {
		return mSchoolName;
	}

	public String getGradeName() {
		return mGradeName;
	}

	public String getSenderName() {
		return mSenderName;
	}

	public String getReceiverName() {
		return mReceiverName;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public int getIsMine() {
		return mIsMine;
	}

	public int getIsRead() {
		return mIsRead;
	}
}
