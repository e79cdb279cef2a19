/*
 * Pairs a notification type code with a save flag; only the constructor sets them.
 */
package com.zenmetor.util;

public class UINotifyType {
	
	int notifyTypeInt = 0;
	boolean save = false;
	
	public UINotifyType(int notifyType, boolean isSave) {
		notifyTypeInt = notifyType;
		save = isSave;
	}
	
	public int getNotifyTypeInt() {
		return notifyTypeInt;
	}
	
	public boolean isSave() {
		return save;
	}

}
