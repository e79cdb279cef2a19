/*
 * Lists the latest chat with each contact in a RecyclerView, lets the user filter the rows by
 * text, and opens a ChatActivity for the chosen row. When the service connection comes up in
 * onResume, it requests all latest chats for the stored user name. NotifyAllLatestChats turns
 * ContactEntity objects into MessageItemData rows and replaces the adapter's list. The connection
 * is closed in onPause.
 */
package com.zenmetor.guardian;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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
import android.widget.Toast;

import com.zenmetor.adapter.MessageAdapter;
import com.zenmetor.adapter.MessageItemData;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.ContactEntity;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;
import de.greenrobot.event.EventBus;
import com.zenmetor.widget.RecyclerDivider;

import java.util.ArrayList;
import java.util.List;

public class InteractiveActivity extends ActionBarActivity implements MessageAdapter.OnContactClickListener {

	private MessageAdapter messageAdapter = null;
	private EditText messageSearchText = null;

	/**
	 * Does nothing when either the contacts or the adapter is null, so a call before onCreate
	 * leaves no trace. Each contact becomes one row. The sender number is the saved user name, or
	 * a fixed fallback string when none is stored. The receiver is the contact's user name and
	 * service name.
	 */
	public void NotifyAllLatestChats(List<ContactEntity> contacts){
		if(contacts == null || messageAdapter == null)
			return;
		ArrayList<MessageItemData> msgItemList = new ArrayList<MessageItemData>();
		for(ContactEntity entity : contacts){
			MessageItemData itemData = new MessageItemData();
			itemData.messageHeadResID = entity.getContactHeadResID();
			itemData.messageTime = entity.getLastestTime();
			itemData.messageContent = entity.getLastestContent();
			itemData.messageName = entity.getTeacherName();
			String Username = Parameter.getInstance().getUserName();
			if(Username != null)
				itemData.phoneNumber =  Username;
			else
				itemData.phoneNumber = "13000000000";
			itemData.recvPhoneNumber = entity.getUserName();
			itemData.recvPhoneServiceNumber = entity.getServiceName();
			msgItemList.add(itemData);
		}
		messageAdapter.setMessageItemsList(msgItemList);
	}

	ServiceConnector service = new ServiceConnector(this,new ServiceConnector.ServiceConnectListener() {

		@Override
		public void onConnected() {

			// Runs once the connection is ready and asks for every latest chat of the stored user
			// name.
			service.ServiceXMPPGetAllLatestChats(Parameter.getInstance().getUserName());
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.setStatusBarBg(this);
		setContentView(R.layout.activity_interactive);

		messageSearchText = (EditText) findViewById(R.id.interactive_search_text);
		messageSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				// Both the search action and an unspecified action hide the keyboard and run the
				// search. Every action is consumed because the listener always returns true.
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_ACTION_UNSPECIFIED:
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
					if (imm.isActive()) {  
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken() , 0);   
					}  
					interactiveSearch();
					break;
				}
				return true;
			}
		});

		Button messageSearchBtn = (Button) findViewById(R.id.interactive_search_btn);

		RecyclerView  messageList = (RecyclerView) findViewById(R.id.interactive_message_list);  
		messageAdapter = new MessageAdapter(this);

		messageList.setAdapter(messageAdapter);
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		messageList.setAdapter(messageAdapter);
		messageList.setLayoutManager(mLinearLayoutManager);
		messageList.setItemAnimator(new DefaultItemAnimator());
		// The divider uses the same vertical orientation as the layout manager.
		messageList.addItemDecoration(new RecyclerDivider(this, mLinearLayoutManager.getOrientation()));


		try{
			messageSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focusing the search field clears any leftover text.
					if(hasFocus && v != null){
						((EditText)v).setText("");
					}
				}        
			});
		}
		catch(Exception e){
			e.printStackTrace();
		}

		messageSearchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				interactiveSearch();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_interactive, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.action_contact_search) {
		}
		else if (id == android.R.id.home){
			finish();
		}
		return true;
	}

	@Override
	public void contactClick(MessageItemData d) {
		ChatPeerEntity peerEntity = new ChatPeerEntity();
		// Builds a ChatPeerEntity from the row: the row's own number and service name are the
		// sender, and the contact's number and service name are the receiver. The contact name
		// goes in as mGuardianName, and the entity is passed as a Serializable under "chatpeer".
		peerEntity.mSender = d.phoneNumber;
		peerEntity.mSenderServiceName = d.phoneServiceName;
		peerEntity.mReceiver = d.recvPhoneNumber;
		peerEntity.mReceiverServiceName = d.recvPhoneServiceNumber;
		peerEntity.mGuardianName = d.messageName;
		Intent intent = new Intent(this, ChatActivity.class);
		Bundle bundle=new Bundle();  
		bundle.putSerializable("chatpeer", peerEntity);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void telClick(String number) {
	}

	/**
	 * After posting the notice, it asks the service again for all latest chats of the stored user.
	 */
	public void onNewInteractiveCome(int readCommand, boolean mHoldFront){
		EventBus.getDefault().post(new UINotifyType(readCommand,mHoldFront));
		service.ServiceXMPPGetAllLatestChats(Parameter.getInstance().getUserName());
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//获取屏幕方向
		int ori = newConfig.orientation; 
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {

		}
		else { 
		}
	}

	private void interactiveSearch(){
		if(messageSearchText != null){
			// An empty result shows a toast but still replaces the list, so the user sees no rows.
			// A null result skips the toast and is passed to the adapter as it is.
			List<MessageItemData> resultDatas = messageAdapter.searchWithText(messageSearchText.getText().toString());
			if(resultDatas != null && resultDatas.size() == 0){
				Toast.makeText(this, "没有任何搜索结果", Toast.LENGTH_LONG).show();
			}
			messageAdapter.setMessageItemsList(resultDatas);

			// The field is cleared after every search, so searching the same text again means
			// typing it again.
			messageSearchText.setText("");
		}
	}

}
