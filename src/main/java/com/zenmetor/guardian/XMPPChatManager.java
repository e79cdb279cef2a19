/*
 * Holds at most one ChatManager and one Chat, opened with the user given to setChatUser. The
 * manager must be created from a connection and the user set first; until then createChat returns
 * null.
 */
package com.zenmetor.guardian;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPChatManager {
	private Chat mChat = null;
	private ChatManager mChatManager = null;
	private String mChatUser;
	private MessageListener mChatListener;
	
	public Chat getChat () {
		return mChat;
	}
	
	public Chat createChat (MessageListener msgListener) {
		if (mChatManager == null || msgListener == null || mChatUser == null)
			return null;
		
		// An existing chat is returned as it is, and a different listener passed on a later call
		// is ignored.
		if (mChat == null) {
			mChat = mChatManager.createChat(mChatUser, msgListener);
			mChatListener = msgListener;
		}
		return mChat;
	}
	
	public void destroyChat () {
		if (mChat != null) {
			// Closed before clearing so that isInChat turns false and the next createChat opens a
			// fresh chat.
			mChat.close();
			mChat = null;
		}
	}
	
	public ChatManager createChatManager (XMPPConnection connection) {
		
		ChatManager m = null;
		if (connection == null)
			return m;
		// Once set, the same manager is returned even for a different connection, until
		// destroyChatManager clears it.
		if (mChatManager != null)
			return mChatManager;
		mChatManager = ChatManager.getInstanceFor(connection);
		return mChatManager;
	}
	
	public void destroyChatManager () {
		if (mChatManager != null) {
			mChatManager = null;
		}
	}
	
	public void setChatUser(String chatUser) {
		this.mChatUser = chatUser;
	}
	
	public boolean isInChat () {
		return mChat != null;
	}
}
