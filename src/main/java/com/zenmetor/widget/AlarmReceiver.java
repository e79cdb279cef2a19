/*
 * Broadcast receiver that logs each alarm it gets and, when the context is non-null, starts
 * AxService with an explicit intent naming that class.
 */
package com.zenmetor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmetor.coreService.AxService;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("++++++++Alarm received++++++++");
		if (context != null) {
			System.out.println("++++++++Alarm start AxService++++++++");
			Intent serviceIntent = new Intent(context, AxService.class);
			context.startService(serviceIntent);
		}
	}
}
