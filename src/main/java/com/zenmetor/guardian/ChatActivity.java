/*
 * Activity for one chat conversation: it reads the peer from the chatpeer extra, points a
 * ServiceConnector at that peer, connects on resume and disconnects on pause. Service results
 * arrive as Messages on mHandler, which turns each ChatEntity into a MessageData and appends it to
 * the adapter, or prepends a batch of older ones. Typed text is sent through contactsSearch, from
 * either the send button or the keyboard send action. contactsSearch does not add the text to the
 * list; that happens only when OF_RECV_SEND_SUCCESS reaches SendChatSuccess. A disconnect dialog
 * offers exit, re-login or reconnect.
 */
package com.zenmetor.guardian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmetor.adapter.HistoryMessageAdapter;
import com.zenmetor.adapter.MessageData;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.ChatEntity;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.Config;
import com.zenmetor.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends ActionBarActivity implements ServiceConnector.ServiceConnectListener {
	private EditText mSendArea;
	AlertDialog mDialog;
	AlertDialog.Builder mDialogBuilder;
	private ChatPeerEntity mPeerEntity;
	/**
	 * Built at field initialization with this activity as both arguments; it is configured in
	 * onCreate and connected in onResume.
	 */
	private ServiceConnector mService = new ServiceConnector(this, this);

	private RecyclerView historyMessageList = null;
	private HistoryMessageAdapter mHmAdapter = null;
	/**
	 * Holds the last text handed to the service by contactsSearch; sendTest resends it.
	 */
	private String mSendTextTest;
	/**
	 * Created on the thread that builds the activity, so service results are applied to the views
	 * on that thread; the what codes OF_RECV_CHAT, OF_RECV_GET_CHATS, OF_RECV_GET_MORE_HIS_CHATS and
	 * OF_RECV_SEND_SUCCESS each pick a different bundle key and payload type.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case Config.OF_RECV_CHAT:
				ReceiveChat((ChatEntity)msg.getData().getSerializable("chatentity"));
				break;
			case Config.OF_RECV_GET_CHATS:
				ReceiveChats((ChatEntity)msg.getData().getSerializable("chatentitys"));
				break;
			case Config.OF_RECV_GET_MORE_HIS_CHATS:
				@SuppressWarnings("unchecked")
				ArrayList<ChatEntity> mChats = (ArrayList<ChatEntity>) msg.getData().getSerializable("chatentitys");
				ReceiveMoreHistoryChat(mChats);
				break;
			case Config.OF_RECV_SEND_SUCCESS:
				SendChatSuccess((ChatEntity)msg.getData().getSerializable("chatentity"));
				break;
			}
		}
	};
	/**
	 * Exposes the handler so that chat results can be posted to the thread that created it.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}
	public void SendChatSuccess(ChatEntity entity)
	{

		MessageData md1 = new MessageData();
		// An isMine of 1 fills sender, 0 fills receiver, and any other value leaves both unset.
		if(1==entity.getIsMine()){
			md1.sender = entity.getSenderName();
		}
		else if(entity.getIsMine() == 0) {
			md1.receiver = entity.getReceiverName();
		}
		md1.message = entity.getChatContent();
		md1.date = entity.getCreateDate();
		mHmAdapter.addMessage(md1);
		// Scrolls to the newest row: after a fifth message is added the count is 5, so index 4 is
		// shown.
		historyMessageList.scrollToPosition(mHmAdapter.getItemCount()-1);
	}
	public void ReceiveChat(ChatEntity chat)
	{
		// Drops a chat that has no receiver name or that comes from anyone but this screen's peer:
		// its sender must equal mPeerEntity.mReceiver, which must be non-null.
		if(chat.getReceiverName()!=null&&mPeerEntity.mReceiver!=null&&mPeerEntity.mReceiver.equals(chat.getSenderName())){
			MessageData md1 = new MessageData();
			if(1==chat.getIsMine()){
				md1.sender = chat.getSenderName();
			}
			else if(chat.getIsMine() == 0) {
				md1.receiver = chat.getReceiverName();
			}
			md1.message = chat.getChatContent();
			md1.date = chat.getCreateDate();
			mHmAdapter.addMessage(md1);
			historyMessageList.scrollToPosition(mHmAdapter.getItemCount()-1);
		}
	}
	/**
	 * Converts one entity the same way as SendChatSuccess, with no peer check, even though the
	 * handler reads it under the chatentitys key.
	 */
	public void ReceiveChats(ChatEntity chat)
	{
		MessageData md1 = new MessageData();
		if(1==chat.getIsMine()){
			md1.sender = chat.getSenderName();
		}
		else if(chat.getIsMine() == 0) {
			md1.receiver = chat.getReceiverName();
		}
		md1.message = chat.getChatContent();
		md1.date = chat.getCreateDate();
		mHmAdapter.addMessage(md1);
		historyMessageList.scrollToPosition(mHmAdapter.getItemCount()-1);
	}
	public void ReceiveMoreHistoryChat(ArrayList<ChatEntity> chats)
	{
		List<MessageData> msgDatas = new ArrayList<MessageData>();
		// Keeps the order of the given list; an empty list adds nothing.
		for (ChatEntity entity : chats)
		{
			MessageData md1 = new MessageData();
			if(1==entity.getIsMine()){
				md1.sender = entity.getSenderName();
			}
			else if(entity.getIsMine() == 0) {
				md1.receiver = entity.getReceiverName();
			}
			md1.message = entity.getChatContent();
			md1.date = entity.getCreateDate();
			msgDatas.add(md1);
		}
		mHmAdapter.addMessagesToHead(msgDatas);
		// Jumps to the top, where the older messages were inserted.
		historyMessageList.scrollToPosition(0);
	}
	public int GetAllChatCount()
	{
		int nCount = 0;
		// Returns 0 until onCreate has created the adapter.
		if( mHmAdapter != null ) {
			nCount = mHmAdapter.getItemCount();
		}
		return nCount;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_chat);
		Button mSendBtn = (Button)findViewById(R.id.btn_send_message);
		mSendArea = (EditText)findViewById(R.id.input_content);
		mSendArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEND:
					InputMethodManager imm = (InputMethodManager) v.getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before sending; the send button below runs the same
					// steps.
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
					}
					contactsSearch();
					break;

				default:
					break;
				}
				// Returns true for every action, so the field consumes each one even when nothing
				// is sent.
				return true;
			}
		});
		mSendArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The text is wiped each time the field gains focus, and contactsSearch also
				// requires focus before it sends.
				if (hasFocus==true&&v!=null) {
					((EditText) v).setText("");
				}
			}
		});
		mSendBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) v.getContext().
						getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);
				}
				contactsSearch();
			}});

		historyMessageList = (RecyclerView) findViewById(R.id.message_history_list);
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		historyMessageList.setLayoutManager(manager);
		historyMessageList.setItemAnimator(new DefaultItemAnimator());
		mHmAdapter = new HistoryMessageAdapter();
		historyMessageList.setAdapter(mHmAdapter);
		// finish does not end onCreate, so the steps below still run, and the null checks on
		// mPeerEntity guard them against a missing peer.
		if(getIntent().getExtras()!=null){
			mPeerEntity = (ChatPeerEntity)getIntent().getExtras().getSerializable("chatpeer");
		}
		else {
			finish();
		}
		if(mPeerEntity!=null){
			// Sets the receiver service name and both user names before onResume connects.
			mService.setChatReceiver(mPeerEntity.mReceiverServiceName);
			mService.setReceiver(mPeerEntity.mReceiver);
			mService.setSender(mPeerEntity.mSender);
		}
		else {
			finish();
		}
		if(mPeerEntity!=null&&mPeerEntity.mGuardianName!=null){
			setTitle(mPeerEntity.mGuardianName);
		}
		else {
			finish();
		}
		mDialogBuilder = new AlertDialog.Builder(this);
		// The OK button dismisses the dialog and clears mDialog, which lets createMessageDialog
		// show the next one.
		mDialogBuilder.setPositiveButton(getString(R.string.title_button_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ChatActivity.this.mDialog.dismiss();
				ChatActivity.this.mDialog = null;
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Copies five peer fields into a new ChatPeerEntity and passes it under chatpeer, the key
		// that onCreate reads.
		if(id==R.id.action_history) {
			Intent intent = new Intent(this, HistoryMessageActivity.class);
			ChatPeerEntity peerEntity = new ChatPeerEntity();
			peerEntity.mSender = mPeerEntity.mSender;
			peerEntity.mSenderServiceName = mPeerEntity.mSenderServiceName;
			peerEntity.mReceiver = mPeerEntity.mReceiver;
			peerEntity.mReceiverServiceName = mPeerEntity.mReceiverServiceName;
			peerEntity.mGuardianName = mPeerEntity.mGuardianName;
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatpeer", peerEntity);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		if (id == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so none reaches the default handling.
		return true;
	}
	@Override
	protected void onResume()
	{
		// Connects before calling super and disconnects in onPause, so the link is opened on each
		// resume and closed on each pause.
		mService.connectService();
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		// Ends the chat session before dropping the connection.
		mService.ServiceXMPPDestroyChat();
		mService.disconnectService();
		super.onPause();
	}
	@Override
	public void onConnected() {
		
	}

	/**
	 * Offers three choices: exit finishes the screen, re-login opens LoginActivity with
	 * manualLogin set to true and then finishes, and the neutral button reconnects.
	 */
	public void ShowDisconnectedDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle("链接断开")
				.setMessage("操作如下？")
				.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								finish();
							}
						})
				.setNegativeButton("重新登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								Intent i = new Intent(ChatActivity.this, LoginActivity.class);
								i.putExtra("manualLogin", true);
								startActivity(i);
								finish();
							}
						})
				.setNeutralButton("保留",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Repeats the onPause teardown and then the onResume connect, in
								// that order.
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

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
	}
	private void contactsSearch() {
		ChatEntity entity;
		// The entity is built with fixed school and grade text before the input is checked, and it
		// is discarded if the check fails.
		entity = new ChatEntity(mSendArea.getText().toString(), "High tech school", "Grade 1", mPeerEntity.mSender, mPeerEntity.mReceiver, CommonFunction.getCurDateToStr(), 1, 1);

		// Rejects the send when the field lacks focus or is empty, showing an error dialog
		// instead.
		if(!mSendArea.isFocused() || mSendArea.getText().toString().length()<=0) {
			createMessageDialog("错误", "消息不能为空");
			return;
		}
		mService.ServiceXMPPSend(entity);
		mSendTextTest = mSendArea.getText().toString();
		// Clears the field after the text has been handed to the service.
		mSendArea.setText("");
	}
	private void sendTest() {
		// Does nothing until contactsSearch has saved a text; otherwise it resends that text as a
		// new entity with the current date and disables the input field.
		if(mSendTextTest==null||mSendTextTest.length()==0) {
			return;
		}
		ChatEntity entity = new ChatEntity(mSendTextTest, 
				"High tech school", 
				"Grade 1", mPeerEntity.mSender, 
				mPeerEntity.mReceiver, 
				CommonFunction.getCurDateToStr(), 1, 1);
		mService.ServiceXMPPSend(entity);
		mSendArea.setEnabled(false);
	}
	private void createMessageDialog(String title, String content) {
		// Shows at most one dialog at a time: while mDialog is set, further calls do nothing.
		if(mDialogBuilder!=null&&mDialog==null){
			mDialogBuilder.setMessage(content);
			mDialogBuilder.setTitle(title);
			mDialog = mDialogBuilder.show();
		}
	}
}
