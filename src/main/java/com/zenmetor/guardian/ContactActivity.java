/*
 * Lists the user's contacts in groups and lets the user search them or open a chat with one of
 * them. Each time the screen resumes, the adapter is emptied and the service is connected. Once
 * connected, the service is asked for contacts, and each contact comes back to mHandler as a
 * message. NotifyContacts turns that message into a group item filed under an index key. The
 * search menu swaps the list for a search area, and running a search puts the filtered result back
 * into the list.
 */
package com.zenmetor.guardian;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmetor.adapter.ContactAdapter;
import com.zenmetor.adapter.ContactData;
import com.zenmetor.adapter.ContactGroupData;
import com.zenmetor.adapter.ContactGroupItemData;
import com.zenmetor.adapter.GroupContactAdapter;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.Config;
import com.zenmetor.util.ContactEntity;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UINotifyType;
import com.zenmetor.util.UIUtil;
import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * 类描述:通讯录
 */
public class ContactActivity extends ActionBarActivity implements ContactAdapter.OnContactClickListener {
    
    /**
     * Hidden while the search area is showing and shown again once contactsSearch runs; its
     * visibility is always the opposite of mContactSearchArea's.
     */
    private RecyclerView contactList = null;
    /**
     * Owns the grouped contact data: NotifyContacts adds to it, onResume empties it and
     * contactsSearch replaces its whole group map.
     */
    private GroupContactAdapter contactAdapter = null;

    /**
     * Made visible by the search menu action and hidden again after a search runs.
     */
    private LinearLayout mContactSearchArea = null;
    private EditText mContactSearchText = null;
    
    /**
     * The connect callback is what starts contact loading. Because onResume clears the adapter
     * before connecting, every resume rebuilds the list from the contacts delivered after that
     * connection.
     */
    ServiceConnector service = new ServiceConnector(this, new ServiceConnector.ServiceConnectListener() {
        @Override
        public void onConnected() {
            service.ServiceXMPPGetContacts();
        }
    });
    
    /**
     * Only OF_RECV_GET_CONTACTS messages are handled; any other message is ignored after the
     * default handling.
     */
    private Handler mHandler =  new Handler(){
        public void handleMessage(Message msg) {   
            super.handleMessage(msg);
           switch(msg.what){
           // contact notification from the chat service
           case Config.OF_RECV_GET_CONTACTS:
               // The contact travels as a Serializable under the bundle key "chatcontact"; a
               // missing key gives null, which NotifyContacts ignores.
               ContactEntity entity = (ContactEntity) msg.getData().getSerializable("chatcontact");
               NotifyContacts(entity); break;
           }
        }
    };
    
    /**
     * Returns without effect for a null entity, or when called before onCreate has built the
     * adapter. The new item's sender is this user's name from Parameter, falling back to a fixed
     * literal when none is stored. The receiver fields come from the entity's user name and
     * service name.
     */
    public void NotifyContacts(ContactEntity contactEntity) {
        if (contactEntity == null || contactAdapter == null)
            return;
        
        ContactGroupItemData groupData = new ContactGroupItemData();
        groupData.contactItemName = contactEntity.getTeacherName();
        groupData.contactHeadResId = R.drawable.tx;
        
        String Username = Parameter.getInstance().getUserName();
        if (Username != null)
            groupData.phoneNumber = Username;
        else
            groupData.phoneNumber = "13500000002";
        groupData.recvPhoneNumber = contactEntity.getUserName();
        groupData.recvPhoneServiceNumber = contactEntity.getServiceName();
        
        // The group key is whatever index string encodeHanZiToIndex returns for the contact's
        // name, so names that give the same index share one group; a null result files the contact
        // under "normal".
        String groupIndex = CommonFunction.encodeHanZiToIndex(groupData.contactItemName);
        if (groupIndex == null)
            groupIndex = "normal";
        
        contactAdapter.addContactGroupItemData(groupIndex, groupData);
    }
    
    public Handler getHandler() {
        return mHandler;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set SystemBar background
        UIUtil.setStatusBarBg(this);

        setContentView(R.layout.activity_contact);
        
        mContactSearchArea = (LinearLayout) findViewById(R.id.contact_search_area);
        Button mContactSearchBtn = (Button) findViewById(R.id.contact_search_btn);
        mContactSearchText = (EditText) findViewById(R.id.contact_search_text);
        // Both IME_NULL (sent for a plain Enter key) and the search action hide the keyboard and
        // run the search. The listener returns true for every action, so the event is always
        // consumed.
        mContactSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {  
                case EditorInfo.IME_NULL:
                case EditorInfo.IME_ACTION_SEARCH:
                    InputMethodManager imm =  //hide input method
                            (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
                    // The hide request is made only while the input method is active.
                    if (imm.isActive()) {  
                        imm.hideSoftInputFromWindow(  
                                v.getApplicationWindowToken(),  
                                0);  
                    }
                    contactsSearch();
                    break;
                }
                return true;
            }
        });
        
        contactList = (RecyclerView) findViewById(R.id.contact_group_list);
        // A tap copies the item's own and peer numbers, service names and display name into a
        // ChatPeerEntity. That entity is passed to ChatActivity as a Serializable extra under
        // "chatpeer".
        contactAdapter = new GroupContactAdapter(contactList.getContext(), new GroupContactAdapter.GroupContactItemCallback() {
            @Override
            public void OnGroupContactItemClick(ContactGroupItemData itemData) {
                ChatPeerEntity peerEntity = new ChatPeerEntity();
                peerEntity.mSender = itemData.phoneNumber;
                peerEntity.mSenderServiceName = itemData.phoneServiceName;
                peerEntity.mReceiver = itemData.recvPhoneNumber;
                peerEntity.mReceiverServiceName = itemData.recvPhoneServiceNumber;
                peerEntity.mGuardianName = itemData.contactItemName;

                Intent intent = new Intent(ContactActivity.this, ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("chatpeer", peerEntity);
                intent.putExtras(bundle);
                ContactActivity.this.startActivity(intent);
            }
        });
        contactList.setAdapter(contactAdapter);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        contactList.setAdapter(contactAdapter);
        contactList.setLayoutManager(mLinearLayoutManager);
        contactList.setItemAnimator(new DefaultItemAnimator());
        
        mContactSearchBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                contactsSearch();
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action only swaps visibility and leaves actionReturn false, so it still falls
        // through to the superclass. The add action returns true, so the superclass never sees it.
        boolean actionReturn = false;
        
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Handle the search action
        if (id == R.id.action_contact_search) {
            if (mContactSearchArea != null)
                mContactSearchArea.setVisibility(View.VISIBLE);
            
            if (contactList != null)
                contactList.setVisibility(View.GONE);
        }
        
        //Handle add action
        if (id == R.id.action_contact_add) {
            actionReturn = true;
        }
        
        //Handle other action items
        if (!actionReturn) {
            actionReturn = super.onOptionsItemSelected(item);
        }
        
        return actionReturn;
    }
    
    @Override
    public void contactClick(ContactData data) {

    }

    @Override
    public void telClick(String number) {
        
    }
    
    /**
     * Wraps the arguments in a UINotifyType and posts it on the default EventBus; this class does
     * not read the event itself.
     */
    public void onNewContactCome(int readCommand, boolean isSave) {
        EventBus.getDefault().post(new UINotifyType(
                readCommand, isSave));
    }
    
    @Override
    protected void onPause() {
        // Matches the connectService call in onResume, so the service is bound only while the
        // activity is in the foreground.
        service.disconnectService();
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Clearing happens before connecting, so the contacts the connect callback requests are
        // not added on top of the previous list.
        contactAdapter.clearAllContacts();
        service.connectService();
        
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    /**
     * Filters with the current search text. An empty result map shows a toast but is still set on
     * the adapter, so the list comes back empty. A null result skips the toast and is passed to
     * setContactGroupList unchanged. In every case, the search area is then hidden and the list
     * shown.
     */
    private void contactsSearch() {
        if (mContactSearchText != null) {
            Map<String, ContactGroupData> resultDatas = contactAdapter.searchWithText(
                    mContactSearchText.getText().toString());
            if (resultDatas != null && resultDatas.size() == 0) {
                Toast.makeText(this, "没有任何搜索结果", Toast.LENGTH_LONG).show();
            }
            contactAdapter.setContactGroupList(resultDatas);
            if (mContactSearchArea != null)
                mContactSearchArea.setVisibility(View.GONE);
            
            if (contactList != null)
                contactList.setVisibility(View.VISIBLE);
        }
    }
}
