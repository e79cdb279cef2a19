/*
 * Holds the group chat (MUC room) the guardian was last invited to: the invitation's room, nick
 * and password are kept with setMUCChatData, JoinMUCRoom enters that room and SendMsgToMUCRoom
 * writes to it. XMPPChatManager is its one-to-one sibling.
 */
package com.zenmetor.guardian;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class XMPPMUCChatManager {
	private static XMPPMUCChatManager mInstance = null;
	private MUCChatData mMUCChatData = null;
	private MultiUserChat mMUCChat = null;

	public static class MUCChatData {
		public String MUCChatName;
		public String MUCChatPass;
		public String MUCRoomService;
	}

	public static synchronized XMPPMUCChatManager getInstance() {
		if (mInstance == null)
			mInstance = new XMPPMUCChatManager();
		return mInstance;
	}

	public void setMUCChatData(MUCChatData data) {
		mMUCChatData = data;
	}

	/**
	 * Joins the kept room as the kept nick and hands every message of the room to listener; with
	 * no invitation kept, or when the join fails, no room is open afterwards.
	 */
	public void JoinMUCRoom(XMPPConnection connection, PacketListener listener) {
		mMUCChat = null;
		if (connection == null || mMUCChatData == null)
			return;
		MultiUserChat muc = new MultiUserChat(connection, mMUCChatData.MUCRoomService);
		muc.addMessageListener(listener);
		try {
			muc.join(mMUCChatData.MUCChatName, mMUCChatData.MUCChatPass);
			mMUCChat = muc;
		} catch (XMPPException | SmackException e) {
			e.printStackTrace();
		}
	}

	public boolean SendMsgToMUCRoom(String content) {
		if (mMUCChat == null || !mMUCChat.isJoined())
			return false;
		try {
			mMUCChat.sendMessage(content);
			return true;
		} catch (XMPPException | SmackException.NotConnectedException e) {
			e.printStackTrace();
			return false;
		}
	}
}
