/*
 * Decides at start whether to show the login form or go straight to MainActivity, and runs the
 * login on a worker thread. The form appears when the manualLogin extra is true, or when no user
 * name or password is saved. The worker reaches the UI only through mHandler messages, which show
 * or hide a progress dialog or an error dialog. On success the credentials are saved, and the
 * service drops its XMPP and MQTT sessions before MainActivity starts.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.HttpUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UIUtil;

public class LoginActivity extends ActionBarActivity {

	EditText username = null;
	EditText password = null;

	ProgressDialog mpDialog = null;
	// 连接
	ServiceConnector service = new ServiceConnector(this,
			new ServiceConnector.ServiceConnectListener() {

		@Override
		public void onConnected() {

		}
	});

	/**
	 * Message codes for mHandler. SHOW_DIALOG and SHOW_PROGRESS carry their text in msg.obj, and
	 * HIDE_PROGRESS carries nothing.
	 */
	private static final int SHOW_DIALOG = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int HIDE_PROGRESS = 3;
	/**
	 * Created while the activity is constructed on the main thread, so its messages run there. The
	 * login thread posts through it instead of touching dialogs directly.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				// msg.obj must be non-null for these two cases, because toString is called on it.
				showMessageDialog("Error", msg.obj.toString());
				break;
			case SHOW_PROGRESS:
				showProgressDialog("Info", msg.obj.toString());
				break;
			case HIDE_PROGRESS:
				hideProgressDialog();
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		Intent intent = getIntent();
		if (intent.hasExtra("manualLogin")
				&& intent.getBooleanExtra("manualLogin", false) == true) {
			setContentView(R.layout.activity_login);
			username = (EditText) findViewById(R.id.phonenumber);
			password = (EditText) findViewById(R.id.login_password);
			username.setText(Parameter.getInstance().getUserName());
			password.setText(Parameter.getInstance().getPassword());
			Button btnLogin = (Button) findViewById(R.id.btnCheckIn);
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					login();
				}
			});
		} else {
			// An empty saved user name or password sends the user to the form.
			if (Parameter.getInstance().getUserName().isEmpty()
					|| Parameter.getInstance().getPassword().isEmpty()) {

				setContentView(R.layout.activity_login);
				username = (EditText) findViewById(R.id.phonenumber);
				password = (EditText) findViewById(R.id.login_password);
				username.setText(Parameter.getInstance().getUserName());
				password.setText(Parameter.getInstance().getPassword());
				Button btnLogin = (Button) findViewById(R.id.btnCheckIn);
				btnLogin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						login();
					}
				});
			} else {
				// Both values are saved, so the login screen is skipped and closed.
				startActivity(new Intent(this, MainActivity.class));

				finish();
			}
		}

		// Runs on every start, whichever branch was taken, and writes the parameters back to disk.
		Parameter.getInstance().setIsUpdateDeny(false);
		Parameter.getInstance().save(DiskUtil.getParameterFilePath());
	}

	@Override
	protected void onPause() {
		service.disconnectService();
		super.onPause();
	}

	@Override
	protected void onResume() {

		service.connectService();
		super.onResume();
	}

	private void login() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				String user = username.getText().toString();
				String pwd = password.getText().toString();

				// Empty fields never reach HttpUtil; they only produce an error dialog.
				if (!user.isEmpty() && !pwd.isEmpty()) {
					mHandler.obtainMessage(SHOW_PROGRESS, "登陆中...")
					.sendToTarget();

					HttpUtil.getInstance().auth(getApplicationContext(),
							user, pwd);

					// The progress dialog is hidden once auth returns, before the result is
					// checked.
					mHandler.obtainMessage(HIDE_PROGRESS).sendToTarget();

					// Success needs both the auth state and a successful profile fetch. Only then
					// are the credentials stored, so a failed attempt keeps the earlier ones.
					if (HttpUtil.getInstance().isAuthed()
							&& HttpUtil.getInstance().getProfile()) {
						Parameter.getInstance().setUserName(user);
						Parameter.getInstance().setPassword(pwd);
						Parameter.getInstance().save(
								DiskUtil.getParameterFilePath());
						// Runs only after the new credentials are saved, and closes the XMPP
						// session and the XMPP and MQTT connections before leaving.
						service.ServiceXMPPLogout();
						service.ServiceXMPPDisconnect();
						service.ServiceMQTTDisconnect();
						gotoMainActivity();
					} else {

						mHandler.obtainMessage(SHOW_DIALOG, "登录失败")
						.sendToTarget();
					}

				} else {
					mHandler.obtainMessage(SHOW_DIALOG,
							"用户名和密码不能为空!")
							.sendToTarget();
				}


				// nothing is posted to this thread's looper, so it ends at once with the thread
				Looper.myLooper().quit();
				Looper.loop();

			}
		}).start();
	}

	private void showMessageDialog(String title, String content) {
		AlertDialog.Builder builder =

				new AlertDialog.Builder(this);

		builder.setMessage(content);

		builder.setTitle(title);

		builder.setPositiveButton(getString(R.string.title_button_ok),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private void hideProgressDialog() {
		if (mpDialog != null) {
			mpDialog.cancel();
			mpDialog.dismiss();
		}

	}

	private void showProgressDialog(String title, String content) {
		if (mpDialog == null) {
			mpDialog = new ProgressDialog(this);
		}

		mpDialog = ProgressDialog.show(this, title, content, true);
	}

	private void gotoMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int ori = newConfig.orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {

		} else {

		}
	}

}
