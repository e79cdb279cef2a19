/*
 * Turns each XMPP request into a new XMPPMonitor configured for one task, and runs it on a new
 * thread. Each call therefore returns at once, and this class does not order one call relative to
 * another, for example login after connect. A null connection manager, or a missing required
 * argument, drops the request silently.
 */
package com.zenmetor.coreService;

import com.zenmetor.guardian.Utils;
import com.zenmetor.guardian.XMPPConnManager;
import com.zenmetor.util.ChatEntity;

import org.jivesoftware.smack.MessageListener;

public class XMPPServiceImpl {

	public void connectToXMPPServer(XMPPConnManager xmppConn, Utils.XMPPPeer peer) {
		if (xmppConn != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.CONNECT);
			// The peer supplies the host and port that the CONNECT task will use.
			xmppMonitor.setPeer(peer.getHost(), peer.getPort());	
			new Thread(xmppMonitor).start();
		}
	}

	public void disconnectFromXMPPServer(XMPPConnManager xmppConn) {
		if (xmppConn != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.DISCONNECT);
			new Thread(xmppMonitor).start();
		}
	}
	
	public void loginToXMPPServer(XMPPConnManager xmppConn ,Utils.XMPPAccount account) {
		if (xmppConn != null && account != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.LOGIN);
			// Only the account's name and password are passed on, not the account object itself.
			xmppMonitor.setAccount(account.getUserName(), account.getPassword());
			new Thread(xmppMonitor).start();
		}
	}
	
	public void logoutFromXMPPServer(XMPPConnManager xmppConn) {
		if (xmppConn != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.LOGOUT);
			new Thread(xmppMonitor).start();
		}
	}
	
	public void createXMPPChat(XMPPConnManager xmppConn, String chatUser, MessageListener listener) {
		// The listener is handed to the CREATECHAT task, and all three arguments must be non-null.
		if (xmppConn != null && chatUser !=null && listener != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.CREATECHAT);
			xmppMonitor.setMessageListener(listener);
			xmppMonitor.setChatUser(chatUser);
			new Thread(xmppMonitor).start();
		}
	}
	
	public void sendXMPPMsg(XMPPConnManager xmppConn, ChatEntity chatEntity, Utils.MyCallBack callBack) {
		if (xmppConn != null && chatEntity != null && callBack != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.SEND);
			// The SEND task gets both the chat content and the callback. Without a callback
			// nothing is sent.
			xmppMonitor.setChatContent(chatEntity);
			xmppMonitor.setCallBack(callBack);
			new Thread(xmppMonitor).start();
		}
	}
	
	public void destroyXMPPChat(XMPPConnManager xmppConn) {
		if (xmppConn != null) {
			XMPPMonitor xmppMonitor = new XMPPMonitor(xmppConn,XMPPMonitor.XMPPTask.DESTROYCHAT);
			new Thread(xmppMonitor).start();
		}
	}
}
