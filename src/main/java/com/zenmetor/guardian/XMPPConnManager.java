/*
 * Builds, connects, logs in and tears down one XMPP TCP connection with Smack. setPeer and
 * setAccount supply the server and the credentials. getConnection creates the connection lazily
 * and rebuilds it whenever setPeer has been called since, each time attaching the shared
 * connection and chat-message listeners and a chat manager. A caller runs XMPPConnect and then
 * login, and later XMPPDisconnect and then XMPPDestroy; XMPPPing checks the server over the
 * current connection.
 */
package com.zenmetor.guardian;

import android.content.Context;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class XMPPConnManager {
	private XMPPConnection mConnection = null;
	private PingManager mPingManager;
	private XMPPChatManager mChatManagerImp;

	private XMPPConnectionListener mConnListener;
	private XMPPPacketListener mPacketListener;
	private SmackAndroid mSmackAndroid;
	private String Host, UserName, Password;
	private int Port;
	private static String mPingStr = "hello";
	/**
	 * Set by setPeer and cleared once getConnection builds a connection for the new address, which
	 * forces exactly one rebuild.
	 */
	private boolean isHostChange = false;

	/**
	 * Registers delivery-receipt parsers for the received and request elements and allows PLAIN
	 * SASL before any connection exists; the listener objects made here are reused by every
	 * rebuilt connection.
	 */
	public XMPPConnManager(Context context) {

		mSmackAndroid = SmackAndroid.init(context);
		ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
		ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());

		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		
		mConnListener = new XMPPConnectionListener(this);
		mPacketListener = new XMPPPacketListener();
		mChatManagerImp = new XMPPChatManager();
	}

	public void setXMPPPacketCallback(Utils.MyCallBack icallback) {
		if (mPacketListener != null) {
			mPacketListener.setPacketCallBack(icallback);
		}
	}
	
	public void setXMPPConnCallback(Utils.MyCallBack icallback) {
		if (mConnListener != null) {
			mConnListener.setConnCallBack(icallback);
		}
	}

	public XMPPConnection getConnection() {

		// The cached connection is reused only while the address has not changed since it was
		// built.
		if (mConnection != null && !isHostChange) {
			return mConnection;
		}
		// A missing host or a port of 1024 or below gives null, which XMPPConnect reports as
		// false.
		if (Host == null || Port <= 1024) {
			return null;
		}
		
		try {
			// Forcing initialization runs the class's static setup before the connection is
			// created; if the class is absent, the error is only printed.
			Class.forName("org.jivesoftware.smackx.disco.ServiceDiscoveryManager", true,
					XMPPConnManager.class.getClassLoader());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		ConnectionConfiguration ConnConfig = new ConnectionConfiguration(Host, Port);
		System.out.println("++++++++ConnConfig Host:" + Host + " Port:" + Port);
		// Automatic reconnection is off, so a dropped link stays down until the caller connects
		// again. A server that offers no TLS is refused, so the PLAIN login never goes out in clear.
		ConnConfig.setReconnectionAllowed(false);
		ConnConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		// The old connection is sent unavailable presence and fully torn down before it is
		// replaced; XMPPDestroy also clears the chat manager, so the createChatManager call below
		// binds a fresh one to the new connection.
		if (mConnection != null) {
			try {
				XMPPDisconnect();
				XMPPDestroy();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		
		mConnection = new XMPPTCPConnection(ConnConfig);
		
		DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mConnection);
		// Receipt requests that arrive on this connection are answered automatically.
		dm.enableAutoReceipts();

		if(mConnection != null && mConnListener != null) {
			mConnection.addConnectionListener(mConnListener);
		}
	    
		if(mConnection != null && mPacketListener != null) {
			// Only chat-type messages reach the packet listener.
			PacketFilter filter = new MessageTypeFilter (Message.Type.chat);
			mConnection.addPacketListener(mPacketListener, filter);
		}
		
		if (mConnection != null) {
			mChatManagerImp.createChatManager(mConnection);
		}
		
		isHostChange = false;
		return mConnection;
	}

	public XMPPChatManager getChatManager() {
		return mChatManagerImp;
	}
	
	public boolean login() throws IOException, SmackException,
			XMPPException {

		// Logs in only when the connection is up, not yet authenticated and both credentials are
		// set, while an already authenticated connection just re-announces available presence. In
		// any other state nothing is sent, yet true is still returned.
		if (mConnection != null && mConnection.isConnected() && !mConnection.isAuthenticated()
				&& UserName != null && Password != null) {
			mConnection.login(UserName, Password);
			Presence presence = new Presence(Presence.Type.available);
			mConnection.sendPacket(presence);
			System.out.println("++++++++Login");
		} else if (mConnection != null && mConnection.isAuthenticated()) {
			Presence presence = new Presence(Presence.Type.available);
			mConnection.sendPacket(presence);
			System.out.println("++++++++Login");
		}
		return true;
	}

	public boolean XMPPConnect() throws IOException, XMPPException, SmackException {
		// With no address change, each call returns the same cached connection, and connect runs
		// only when it is not yet connected.
		if (getConnection() == null)
			return false;

		if (!getConnection().isConnected()) {
			getConnection().connect();
		}

		System.out.println("++++++++XMPPConnect");
		return true;
	}

	public void XMPPDisconnect() throws SmackException.NotConnectedException {
		if (mConnection != null && mConnection.isConnected()) {
			Presence presence = new Presence(Presence.Type.unavailable);
			System.out.println("Presence:" + presence.toXML());
			// Unavailable presence is sent but the socket stays open; XMPPDestroy is what closes
			// it.
			mConnection.sendPacket(presence);

			System.out.println("++++++++XMPPDisconnect");
		}
	}

	public void XMPPDestroy() throws SmackException.NotConnectedException {
		if(mChatManagerImp != null) {
			mChatManagerImp.destroyChat();
			mChatManagerImp.destroyChatManager();
		}
		
		if (mConnection != null) {
			// The shared listener objects are detached so they stop receiving events from the
			// connection being discarded.
			mConnection.removeConnectionListener(mConnListener);
			mConnection.removePacketListener(mPacketListener);
			mConnection.disconnect();
		}
		// Cleared even if it was already null, so the next getConnection builds a new connection
		// once an address is set.
		mConnection = null;
		System.out.println("++++++++XMPP Disconnected");
	}

	public boolean XMPPPing() throws SmackException.NotConnectedException, XMPPException.XMPPErrorException,
			SmackException.NoResponseException {

		if (mConnection == null) {
			return false;
		}

		System.out.println("++++++++Ping XMPP server.");
		PingManager pingmanager = PingManager.getInstanceFor(mConnection);
		// Returns the result of the server ping; a null connection gives false without any ping
		// being sent.
		return pingmanager.pingMyServer();
	}

	public void setPeer(String host, int port) {
		this.Host = host;
		this.Port = port;
		// Forces the next getConnection to rebuild, even if the address given is the same as
		// before.
		isHostChange = true;
	}

	public String getHost() {
		return Host;
	}

	public String getUserName() {
		return UserName;
	}

	public String getPassword() {
		return Password;
	}

	public void setAccount(String userName, String passWord) {
		// The credentials are read only at the next login, so changing them does not affect a
		// session already open.
		this.UserName = userName;
		this.Password = passWord;
	}
}
