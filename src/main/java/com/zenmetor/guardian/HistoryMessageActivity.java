/*
 * Pages through stored one-to-one chat history with the peer passed in the chatpeer intent extra.
 * onCreate counts the stored messages in the local database to get the number of pages. The left
 * and right buttons move a zero-based page index and ask the service connector for that page by
 * offset and limit. The service returns the page through the Handler from getHandler, and
 * ReceiveMoreHistoryChat replaces the list with it. The first page is requested once the service
 * connects; the connection is opened in onResume and closed in onPause.
 */
package com.zenmetor.guardian;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmetor.adapter.HistoryMessageListAdapter;
import com.zenmetor.coreService.DBServiceImpl;
import com.zenmetor.coreService.ServiceConnector;
import com.zenmetor.util.ChatEntity;
import com.zenmetor.util.ChatPeerEntity;
import com.zenmetor.util.Config;
import com.zenmetor.util.UIUtil;
import com.zenmetor.widget.PullRefreshLayout.PullRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryMessageActivity extends ActionBarActivity implements ServiceConnector.ServiceConnectListener {

    HistoryMessageListAdapter  hisMsgAdapter = null;
    ListView              hisMsgList        = null;
    PullRefreshLayout hisMsgListLayout  = null;
    LinearLayout navigationLeft         = null;
    TextView     navigationLeftNum      = null;
    LinearLayout navigationRight        = null;
    TextView     navigationRightNum     = null;
    ChatPeerEntity mPeerEntity;
    ServiceConnector mService = new ServiceConnector(this, this);
    DBServiceImpl mDbImpl = new DBServiceImpl();
    /**
     * curIndex is the zero-based page shown and maxCount is the number of pages. When maxCount is
     * at least one, curIndex stays within 0 to maxCount - 1.
     */
    int curIndex = 0;
    int maxCount = 0;

    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case Config.OF_RECV_GET_MORE_HIS_CHATS:  //获取单聊历史消息
                    // The page arrives serialized under the key chatentitys and is passed on as
                    // is.
                    ArrayList<ChatEntity> chatEntitys = (ArrayList<ChatEntity>)msg.getData().getSerializable("chatentitys");
                    ReceiveMoreHistoryChat(chatEntitys);
                    break;
                default:
            }

        }

    };

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Each entity becomes a map with the keys name, time and content. The whole list replaces what
     * the adapter showed before, so only one page is on screen at a time, and the view then jumps
     * to the first row.
     */
    public void ReceiveMoreHistoryChat(ArrayList<ChatEntity> chats){
        ArrayList<Map<String, Object>> msgDatas = new ArrayList<>();

        for(ChatEntity entity : chats){
            Map<String, Object> msgData = new HashMap<>();
            msgData.put("name", entity.getSenderName());
            msgData.put("time", entity.getCreateDate());
            msgData.put("content", entity.getChatContent());
            msgDatas.add(msgData);
        }
        hisMsgAdapter.setHistoryMessageList(msgDatas);
        hisMsgList.smoothScrollToPosition(0);
        hisMsgList.setSelection(0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtil.setStatusBarBg(this);
        setContentView(R.layout.activity_history_message);

        hisMsgListLayout = (PullRefreshLayout)findViewById(R.id.history_message_list_layout);
        hisMsgList = (ListView)findViewById(R.id.history_message_list);
        navigationLeftNum = (TextView)findViewById(R.id.left_navigation_num);
        navigationRightNum = (TextView)findViewById(R.id.right_navigation_num);

        navigationLeft = (LinearLayout)findViewById(R.id.navigation_left);
        navigationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first page the index stays at 0, but the same page is still requested
                // again. The left label shows the 1-based page number.
                if(curIndex > 0){
                    curIndex =  curIndex-1;
                }
                if(mPeerEntity!=null && mPeerEntity.mSender != null)
                    mService.ServiceXMPPGetMoreHistoryChats(mPeerEntity.mSender, mPeerEntity.mReceiver, curIndex*Config.CHAT_PER_LOAD_LIMIT, Config.CHAT_PER_LOAD_LIMIT);
                navigationLeftNum.setText(String.valueOf(curIndex + 1));
            }
        });
        navigationRight = (LinearLayout)findViewById(R.id.navigation_right);
        navigationRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index moves forward only while another page exists; with maxCount 0 the test
                // 0 < -1 fails and the index stays at 0. In both directions the current page
                // number goes to the left label, while the right label holds the total.
                if(curIndex < maxCount-1){
                    curIndex =  curIndex+1;
                }
                if(mPeerEntity!=null && mPeerEntity.mSender != null)
                    mService.ServiceXMPPGetMoreHistoryChats(mPeerEntity.mSender, mPeerEntity.mReceiver, curIndex*Config.CHAT_PER_LOAD_LIMIT, Config.CHAT_PER_LOAD_LIMIT);
                navigationLeftNum.setText(String.valueOf(curIndex + 1));
            }
        });

        // Without extras the screen closes before the database is touched, and the return keeps
        // the rest of onCreate from running on a finishing activity.
        if(this.getIntent().getExtras()!=null){
            mPeerEntity =  (ChatPeerEntity)this.getIntent().getExtras().getSerializable("chatpeer");
        }else{
            this.finish();
            return;
        }
        int allCount = mDbImpl.getContactAllFromDB(mPeerEntity.mSender, mPeerEntity.mReceiver);
        // Rounds the page count up. If CHAT_PER_LOAD_LIMIT were 10, then 25 messages give 25 % 10
        // = 5 > 0, so 25 / 10 + 1 = 3 pages; 20 messages give exactly 2, and 0 give 0.
        maxCount = allCount % Config.CHAT_PER_LOAD_LIMIT > 0 ? allCount/Config.CHAT_PER_LOAD_LIMIT + 1 : allCount/Config.CHAT_PER_LOAD_LIMIT;
        navigationLeftNum.setText(String.valueOf(curIndex + 1));
        navigationRightNum.setText(String.valueOf(maxCount));
        createHistoryMessageList(hisMsgList);
    }

    public void createHistoryMessageList(ListView list){
        if(list != null){
            // Pull to refresh asks the adapter for fresh data and clears the spinner right after
            // that call returns. The listener reads hisMsgAdapter only when it fires, so the
            // adapter can be assigned after the listener is registered.
            list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            hisMsgListLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    hisMsgAdapter.loadFreshData(true);
                    hisMsgListLayout.setRefreshing(false);
                }
            });
            hisMsgAdapter = new HistoryMessageListAdapter(this);
            list.setAdapter(hisMsgAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                }
            });

            Drawable drawable = getResources().getDrawable(android.R.drawable.title_bar);
            list.setSelector(drawable);
        }
    }

    /**
     * Loads fresh adapter data with the flag false, unlike pull to refresh, then moves the list to
     * its end.
     */
    public void loadFreshData(){
        if(hisMsgAdapter  != null){
            hisMsgAdapter.loadFreshData(false);
            hisMsgList.smoothScrollToPosition(hisMsgAdapter.getCount());
            hisMsgList.setSelection(hisMsgAdapter.getCount());
        }
    }

    /**************************服务连接成功***********************/
    @Override
    public void onConnected() {
        // The first page is requested only while the list is empty, so reconnecting after a pause
        // keeps the page already shown. With no peer or no sender, the user is sent to a manual
        // login and this screen closes.
        if(mPeerEntity!=null && mPeerEntity.mSender != null && hisMsgAdapter.getCount() == 0)
            mService.ServiceXMPPGetMoreHistoryChats(mPeerEntity.mSender, mPeerEntity.mReceiver, 0, Config.CHAT_PER_LOAD_LIMIT);
        else if(mPeerEntity==null || mPeerEntity.mSender == null){
            Intent intent = new Intent(HistoryMessageActivity.this, LoginActivity.class);
            intent.putExtra("manualLogin", true);
            HistoryMessageActivity.this.startActivity(intent);
            HistoryMessageActivity.this.finish();
        }
    }

    /******************onPause*******************/
    @Override
    protected void onPause() {
        mService.disconnectService();
        super.onPause();
    }

    /*****************onResume********************/
    @Override
    protected void onResume() {
        mService.connectService();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
        {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }

}
