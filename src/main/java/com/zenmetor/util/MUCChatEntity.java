/*
 * Serializable holder of public, unvalidated fields: one boolean and five strings describing a
 * chat message.
 */
package com.zenmetor.util;

import java.io.Serializable;

public class MUCChatEntity implements Serializable {
	public boolean mIsMine;
	public String mMUCChatRoomName;
	public String mMUCChatContent;
	public String mMUCChatDate;
	public String mMUCChatSender;
	public String mMUCChatReceiver;
} // end MUCChatEntity
