/*
 * Serializable holder for a chat's sender, receiver and two message counts.
 */
package com.zenmetor.util;

import java.io.Serializable;

public class HistoryLoadEntity implements Serializable{

	public String mSender;
	public String mReceiver;
	public int mWillLoadCount;
	public int mCurChatCount;
}
