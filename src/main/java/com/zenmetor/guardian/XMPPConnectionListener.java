/*
 * Smack connection listener of XMPPConnManager's connection: reports its events through the
 * callback's result(code, text) with the codes XMPPMonitor uses, OF_RECV_CONNECTED,
 * OF_RECV_LOGON and OF_RECV_DISCONNECTED. Automatic reconnection is off, so the reconnection
 * events report nothing.
 */
package com.zenmetor.guardian;

import com.zenmetor.util.Config;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class XMPPConnectionListener implements ConnectionListener {
	private final XMPPConnManager mConnManager;
	private Utils.MyCallBack mConnCallBack = null;

	public XMPPConnectionListener(XMPPConnManager connManager) {
		mConnManager = connManager;
	}

	public void setConnCallBack(Utils.MyCallBack callBack) {
		mConnCallBack = callBack;
	}

	private void report(int code, String text) {
		if (mConnCallBack != null)
			mConnCallBack.result(code, text + " " + mConnManager.getHost());
	}

	@Override
	public void connected(XMPPConnection connection) {
		report(Config.OF_RECV_CONNECTED, "Connected");
	}

	@Override
	public void authenticated(XMPPConnection connection) {
		report(Config.OF_RECV_LOGON, "Logon.");
	}

	@Override
	public void connectionClosed() {
		report(Config.OF_RECV_DISCONNECTED, "Disconnected.");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		report(Config.OF_RECV_DISCONNECTED, "Disconnected.");
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}
}
