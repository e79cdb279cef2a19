/*
 * Receives the chat-type messages of the XMPP connection and reports each one with a body through
 * the callback's resultMaps(OF_RECV_CHAT, map): "body", "from" as the sender's bare user name
 * (the phone number) and "date" as the receive time.
 */
package com.zenmetor.guardian;

import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.Config;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class XMPPPacketListener implements PacketListener {
	private Utils.MyCallBack mPacketCallBack = null;

	public void setPacketCallBack(Utils.MyCallBack callBack) {
		mPacketCallBack = callBack;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		// Delivery receipts arrive as chat messages without a body and are not chats.
		if (mPacketCallBack == null || message.getBody() == null)
			return;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Config.KEY_CHAT_BODY, message.getBody());
		map.put(Config.KEY_CHAT_FROM, StringUtils.parseName(message.getFrom()));
		map.put(Config.KEY_CHAT_DATE, CommonFunction.getCurDateToStr());
		mPacketCallBack.resultMaps(Config.OF_RECV_CHAT, map);
	}
}
