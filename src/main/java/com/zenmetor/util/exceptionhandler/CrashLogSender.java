/*
 * An AsyncTask whose background step returns true without reading its string arguments, and whose
 * completion step does nothing.
 */
package com.zenmetor.util.exceptionhandler;

import android.os.AsyncTask;

public class CrashLogSender extends AsyncTask<String, String, Boolean> {


	@Override
	protected Boolean doInBackground(String... urls) {
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
}
