/*
 * Holds one static object that code in this package can lock on.
 */
package com.zenmetor.coreService;

class XMPPMonitorSync {
	final static Object Sync = new Object();
}
