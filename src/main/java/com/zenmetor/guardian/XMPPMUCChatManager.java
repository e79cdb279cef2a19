/*
 * Holds the group chat (MUC room) the guardian was last invited to: the invitation's room, nick
 * and password are kept with setMUCChatData, JoinMUCRoom enters that room, in place of the one
 * held before, and SendMsgToMUCRoom writes to it. XMPPChatManager is its one-to-one sibling.
 */
package com.zenmetor.guardian;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class XMPPMUCChatManager {
	private static XMPPMUCChatManager mInstance = null;
	private MUCChatData mMUCChatData = null;
	private MultiUserChat mMUCChat = null;
	private PacketListener mListener = null;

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
	 * Joins the kept room as the kept nick and hands every message of the room to listener. The
	 * room held before is let go first, its listener removed and the room left, so each room
	 * message reaches one listener however often the group screen binds. Back in the room it was
	 * in, it asks for none of the room's history, which it has had already. With no invitation
	 * kept, no room is held afterwards; when the join fails, none is open.
	 */
	public void JoinMUCRoom(XMPPConnection connection, PacketListener listener) {
		String joinedRoom = null;
		if (mMUCChat != null) {
			mMUCChat.removeMessageListener(mListener);
			try {
				if (mMUCChat.isJoined()) {
					joinedRoom = mMUCChat.getRoom();
					mMUCChat.leave();
				}
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
			mMUCChat = null;
		}
		if (connection == null || mMUCChatData == null)
			return;
		MultiUserChat muc = new MultiUserChat(connection, mMUCChatData.MUCRoomService);
		muc.addMessageListener(listener);
		mMUCChat = muc;
		mListener = listener;
		DiscussionHistory history = null;
		if (mMUCChatData.MUCRoomService.equals(joinedRoom)) {
			history = new DiscussionHistory();
			history.setMaxStanzas(0);
		}
		try {
			muc.join(mMUCChatData.MUCChatName, mMUCChatData.MUCChatPass, history,
					SmackConfiguration.getDefaultPacketReplyTimeout());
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
