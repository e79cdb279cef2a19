package com.zenmetor.util;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.zenmetor.guardian.R;

public class UIUtil {

	/**
	 * Colours the status bar with the theme's dark primary colour where the platform allows it
	 * (Android 5.0 and later).
	 */
	public static void setStatusBarBg(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
		}
	}
}
