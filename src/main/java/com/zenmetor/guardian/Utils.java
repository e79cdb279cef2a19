/*
 * A lazily created singleton that builds holders for XMPP account credentials and server
 * addresses. It also declares the callback through which XMPPConnManager's connection and packet
 * listeners report results.
 */
package com.zenmetor.guardian;

import java.util.HashMap;
import java.util.List;

public class Utils {
	static Utils mInstance = null;
	static final Object mInstanceSync = new Object();
	
	/**
	 * The whole check-and-create runs under mInstanceSync, so concurrent first callers all get the
	 * same instance.
	 */
	public static Utils getInstance() {
		synchronized (mInstanceSync) {
			if (mInstance != null)
				return mInstance;
			mInstance = new Utils();
		}
		return mInstance;
	}
	
	/**
	 * XMPPPeer and XMPPAccount are inner, non-static classes and need an enclosing Utils, which
	 * these factories supply from the singleton.
	 */
	public XMPPPeer createXMPPPeer(String host, int port) {
		return new XMPPPeer(host, port);
	}
	
	public XMPPAccount createXMPPAccount(String userName, String password) {
		return new XMPPAccount(userName, password);
	}
	
	public class XMPPAccount {
		String mUserName;
		String mPassword;
		
		public XMPPAccount(String userName, String password) {
			this.mUserName = userName;
			this.mPassword = password;
		}
		
		/**
		 * The no-argument form leaves both fields null until the setters run.
		 */
		public XMPPAccount() {
			
		}
		
		public void setUserName(String userName) {
			this.mUserName = userName;
		}
		
		public void setPassword(String password) {
			this.mPassword = password;
		}
		
		public String getUserName() {
			return mUserName;
		}

		public String getPassword() {
			return mPassword;
		}
	}
	
	public class XMPPPeer {
		String mHost;
		int mPort;
		
		public XMPPPeer(String host, int port) {
			this.mHost = host;
			this.mPort = port;
		}
		
		public XMPPPeer() {
			
		}
		
		public void setPeer(String host, int port) {
			this.mHost = host;
			this.mPort = port;
		}

		public String getHost() {
			return mHost;
		}

		public int getPort() {
			return mPort;
		}
	}
	
	/**
	 * Every method takes an int first, followed by a payload of a different shape: an int, a
	 * string, a list, a map or a list of maps.
	 */
	public interface MyCallBack {
		public abstract void result(int what, int count);
		
		public abstract void result(int what, String str);
		
		public abstract void resultList(int what, List<String> strList);
		
		public abstract void resultMaps(int what, HashMap<String, String> strMaps);
		
		public abstract void resultMapList(int what, List<HashMap<String, String>> strMapList);
	}
}
