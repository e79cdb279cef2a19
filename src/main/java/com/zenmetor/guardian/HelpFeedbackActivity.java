/*
 * Shows a help and feedback web page in a WebView, and the page is loaded only when the service
 * connector reports a connection; onResume starts that connection and onPause ends it. The WebView
 * is hidden while each page loads and shown 200 ms after it finishes. Links followed inside the
 * page stay in the same WebView. A JavaScript bridge registered as jsInterface lets the page show
 * two fixed toasts.
 */
package com.zenmetor.guardian;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.UIUtil;

public class HelpFeedbackActivity extends ActionBarActivity {
	
	private WebView mHelpFeedbackWeb;
	
	private ServiceConnector mService = new ServiceConnector(this, new ServiceConnector.ServiceConnectListener() {			
		@Override
		public void onConnected() {
			mHelpFeedbackWeb.loadUrl(getPageUrl());
		}
	});
	
	/**
	 * Protected so a subclass can point the same screen at another page.
	 */
	protected String getPageUrl() {
		return "http://www.feedback-site.example/html/response";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_help_feedback);
		
		mHelpFeedbackWeb = (WebView) findViewById(R.id.webview_help_feedback);
		mHelpFeedbackWeb.setVisibility(View.INVISIBLE);
		mHelpFeedbackWeb.addJavascriptInterface(new JsInterface(this), "jsInterface");
		mHelpFeedbackWeb.getSettings().setJavaScriptEnabled(true);
		
		mHelpFeedbackWeb.setWebViewClient(new WebViewClient() {
			//setWebViewClient重载定向回调地址到内置Webview
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The view becomes visible 200 ms after loading ends. isShown is false while the
				// view is INVISIBLE, so this switches it on once onPageStarted has hidden it.
				new Handler().postDelayed(new Runnable() {
					@Override	
					public void run() {
						if(!mHelpFeedbackWeb.isShown()) {
							mHelpFeedbackWeb.setVisibility(View.VISIBLE);
						}
					}
				}, 200);
				System.out.println("---------------showing------------");
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mHelpFeedbackWeb.setVisibility(View.INVISIBLE);
			}
			
		});
	}
	
	@Override
	protected void onResume() {
		mService.connectService();
		super.onResume();
	}
		
	@Override
	protected void onPause() {
		mService.disconnectService();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, but only the home button does anything, closing the
		// screen.
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;	
		}
		return true;
	}

	class JsInterface {

		private Context context;

		public JsInterface (Context context){
			this.context = context;
		}

		@JavascriptInterface
		public void showNullToast(){
			Toast.makeText(context, "It is NULL.", Toast.LENGTH_LONG).show();
		}

		@JavascriptInterface
		public void showSuccessToast(){
			Toast.makeText(context, "Successfully", Toast.LENGTH_LONG).show();
		}

	}
	
}
