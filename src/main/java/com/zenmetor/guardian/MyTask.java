package com.zenmetor.guardian;

/**
 * Declares one no-argument action, doAction, which returns no result.
 */
interface MyTask {

	public void doAction();
	
}
