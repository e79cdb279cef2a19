package com.zenmetor.util.exceptionhandler;

import android.content.Context;
import android.util.Log;

import com.zenmetor.util.DiskUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Uncaught-exception handler: writes a crash report into the project folder, hands the report's
 * path to CrashLogSender, then lets the handler it replaced finish the crash.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mPreviousHandler;

	/**
	 * Installs this handler once per process; a second init (the service also calls it) keeps the
	 * handler already installed, so a crash gives one report.
	 */
	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof MyCrashHandler) {
			return;
		}
		mPreviousHandler = current;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String reportPath = DiskUtil.getProjectFolderPath() + "crash-" + DiskUtil.getDateTimeFileName(".log");
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(reportPath));
			try {
				writer.println("thread: " + thread.getName());
				ex.printStackTrace(writer);
			} finally {
				writer.close();
			}
			new CrashLogSender().execute(reportPath);
		} catch (IOException e) {
			Log.e("MyCrashHandler", "cannot write crash report " + reportPath, e);
		}
		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, ex);
		}
	}
}
