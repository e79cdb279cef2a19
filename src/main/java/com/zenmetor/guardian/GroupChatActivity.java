/*
 * Runs a group chat screen: the send button packs the typed text, the current user name and a
 * timestamp into an MUCChatEntity and hands it to the service connector. The connector reports
 * back through the Handler returned by getHandler. A send confirmation and an incoming group
 * message each become a MessageData row appended to the RecyclerView adapter, and the list then
 * scrolls to the newest row. The service is connected in onResume, and in onPause the chat is torn
 * down before the connection is dropped.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenmetor.adapter.MUCHistoryMessageAdapter;
import com.zenmetor.adapter.MessageData;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.Config;
import com.zenmetor.util.MUCChatEntity;
import com.zenmetor.util.Parameter;

public class GroupChatActivity extends ActionBarActivity implements ServiceConnector.ServiceConnectListener {

	private EditText mSendArea;
	private String   mSender;
	private String   mPassword;
	private ServiceConnector mService   = new ServiceConnector(this, this);
	private RecyclerView historyMessageList = null;
	private MUCHistoryMessageAdapter mHmAdapter = null;
	private ChatPeerEntity mPeerEntity;

	/************* handler ***************/
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case Config.OF_RECV_GCHAT:
				Bundle data = msg.getData();
				MUCChatEntity mucChatEntity = (MUCChatEntity)data.getSerializable("mucchatentity");
				ReceiveChat(mucChatEntity);
				break;
			case Config.OF_RECV_MUC_SEND_SUCCESS:  //发出后的反馈
				SendChatSuccess((MUCChatEntity)msg.getData().getSerializable("mucchatentity"));
				break;
			default:
			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	//群聊正确发出之后的反馈
	public void SendChatSuccess(MUCChatEntity inFrom){
		MessageData messageData = new MessageData();
		if(inFrom.mIsMine){
			messageData.sender = inFrom.mMUCChatSender;
		}else if(!inFrom.mIsMine){
			messageData.receiver = inFrom.mMUCChatReceiver;
		}
		messageData.message = inFrom.mMUCChatContent;
		messageData.date = inFrom.mMUCChatDate;
		messageData.name = inFrom.mMUCChatSender;
		mHmAdapter.addMessage(messageData);
		historyMessageList.scrollToPosition(mHmAdapter.getItemCount() - 1);
	}

	//接收群消息，如果是发出方，则不显示
	public void ReceiveChat(MUCChatEntity inFrom){
		// Messages whose sender equals the logged-in user name are dropped because SendChatSuccess
		// already shows them, so each own message appears once. mMUCChatSender must be non-null or
		// equals throws.
		if(!inFrom.mMUCChatSender.equals(Parameter.getInstance().getUserName())){
			MessageData messageData = new MessageData();
			if(inFrom.mIsMine){
				messageData.sender = inFrom.mMUCChatSender;
			}else if(!inFrom.mIsMine){
				messageData.receiver = inFrom.mMUCChatReceiver;
			}
			messageData.message = inFrom.mMUCChatContent;
			messageData.date = inFrom.mMUCChatDate;
			messageData.name = inFrom.mMUCChatSender;
			mHmAdapter.addMessage(messageData);
			historyMessageList.scrollToPosition(mHmAdapter.getItemCount() - 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		Button mSendBtn = (Button)findViewById(R.id.btn_send_message);
		mSendArea = (EditText)findViewById(R.id.input_content);

		mSendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The entity is filled before the emptiness check, but it is sent and the field
				// cleared only when the text is non-empty, so pressing send on an empty field does
				// nothing. mIsMine is true, so the later confirmation fills the sender field.
				MUCChatEntity entity = new MUCChatEntity();
				entity.mMUCChatContent  = mSendArea.getText().toString();
				entity.mMUCChatSender   = Parameter.getInstance().getUserName();
				entity.mMUCChatDate = CommonFunction.getCurDateToStr();
				entity.mIsMine = true;
				
				if(entity != null && mSendArea.getText().toString().length()>0){
					mService.ServiceXMPPMUCSend(entity);
					mSendArea.setText("");
				}
			}

		});
		/*最终场景：群聊消息显示通过 RecyclerView */
		historyMessageList = ((RecyclerView)findViewById(R.id.message_history_list));
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		historyMessageList.setLayoutManager(layoutManager);
		historyMessageList.setItemAnimator(new DefaultItemAnimator());
		mHmAdapter = new MUCHistoryMessageAdapter();
		historyMessageList.setAdapter(mHmAdapter); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_muc_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The contacts item is consumed here with no further action; any other item goes to the
		// default handling.
		if (id == R.id.muc_view_contacts) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		mService.connectService();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The chat is destroyed through the connector before disconnecting, so the request is made
		// while the connection is still open; onResume connects again when the screen returns.
		mService.ServiceXMPPDestroyChat();
		mService.disconnectService();
		super.onPause();
	}

	@Override
	public void onConnected() {

	}
	
	/**
	 * Offers three choices after a lost connection. Exit finishes the screen. Re-login opens
	 * LoginActivity with manualLogin set to true and then finishes. Keep tears down the chat and
	 * reconnects the service, in the same order as onPause followed by onResume.
	 */
	public void ShowDisconnectedDialog(){
		
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle("链接断开")
				.setMessage("操作如下？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GroupChatActivity.this.finish();
					}
				})
				.setNegativeButton("重新登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(GroupChatActivity.this, LoginActivity.class);
						intent.putExtra("manualLogin", true);
						GroupChatActivity.this.startActivity(intent);
						GroupChatActivity.this.finish();
					}
				})
				.setNeutralButton("保留", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mService.ServiceXMPPDestroyChat();
						mService.disconnectService();
						mService.connectService();
					}
				}).create();
		
		dialog.show();
		
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){

		}
	}

}
