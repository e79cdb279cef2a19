/*
 * Runs one XMPP or chat-history task per instance, usually on its own thread. The constructor
 * fixes the task and a weak reference to the connection manager, the setters supply inputs, and
 * run() sends control to the matching start method. Results go back through the Utils.MyCallBack
 * fields as Config result codes carrying strings, counts, maps or lists of maps. History and
 * unread counts are read from the ofChatHistory SQLite table through DiskUtil's database helper,
 * and sent one-to-one messages are written to it. Most start methods hold XMPPMonitorSync.Sync so
 * that tasks on different threads take turns on the connection and database.
 */
package com.zenmetor.coreService;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmetor.guardian.R;
import com.zenmetor.guardian.Utils;
import com.zenmetor.guardian.XMPPConnManager;
import com.zenmetor.guardian.XMPPMUCChatManager;
import com.zenmetor.util.ChatEntity;
import com.zenmetor.util.CommonFunction;
import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.HistoryLoadEntity;
import com.zenmetor.util.MUCChatEntity;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.Profile;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class XMPPMonitor implements Runnable {
	
	/**
	 * run() maps each value to one start method; DISCONNECT goes to startDestroy and LOGOUT to
	 * startLogout, and GETCHATS also marks the receiver's messages read before loading.
	 */
	public enum XMPPTask {
		CONNECT,
		DISCONNECT,
		LOGIN,
		LOGOUT,
		GETCONTACTS,
		GETCHATS,
		GETMOREHIS,
		GETALLNOREADCHATSCOUNT,
		GETNOREADCHATSCOUNT,
		GETALLLATESTCHATS,
		SEND,
		MUCSEND,
		CREATECHAT,
		DESTROYCHAT,
		PING
	}
	
	//XMPP
	private WeakReference<XMPPConnManager> mConn = null;
	/**
	 * Required by startCreateChat; without it, no chat is created and later SEND tasks find no
	 * chat to send on.
	 */
	private MessageListener mMessageListener = null;
	/**
	 * Fixed at construction; run() performs only this task, so each task needs a new instance.
	 */
	private XMPPTask mXMPPTask;
	
	//UI
	private Utils.MyCallBack CallBack;
	/**
	 * Receives the history pages from startGetChats and startGetMoreHis; both return without
	 * querying when it is unset.
	 */
	private Utils.MyCallBack DBGetChatsCallBack;
	/**
	 * Receives the contact list built by startGetContacts.
	 */
	private Utils.MyCallBack XMPPContactsCallback;
	
	/**
	 * The message that startSendChatMsg sends, stores in ofChatHistory and echoes back through
	 * CallBack.
	 */
	private ChatEntity mChatEntity;
	private MUCChatEntity mMUCChatEntity;
	
	//DB
	private DBServiceImpl DBImpl = new DBServiceImpl();
	
	//ChatList History load control
	private HistoryLoadEntity mHisLoadEntity;
	
	//current chat user
	private String ChatUser; 
	
	/**
	 * ChatSender and ChatReceiver select the conversation for GETCHATS. Messages from ChatReceiver
	 * are also marked read before it loads.
	 */
	private String ChatSender;	
	private String ChatReceiver;
	
	//XMPP connect and login control
	private String XMPPHOST;
	private int XMPPPORT;
	
	//XMPP Account
	private String XMPPUser;
	/**
	 * Passed to the connection manager by startLogin just before login() is called.
	 */
	private String XMPPPassword;
	
	//XMPP ping
	private volatile boolean isXMPPPingStop = false;
	
	/**
	 * Only a weak reference is held, so this object does not keep the manager alive. Once the
	 * manager has been collected, the connection-based methods return without acting.
	 */
	public XMPPMonitor(XMPPConnManager conn,XMPPTask task){
		
		mConn = new WeakReference<XMPPConnManager>(conn);
		mXMPPTask = task;		
	}
	
	/**
	 * Counts unread rows sent by contact to any receiver. Returns 0 when contact is null or when
	 * no database helper or readable database is available.
	 */
	private int getContactNoReadFromDB(String contact){
		
		int noReadCount = 0;
		
		if(contact == null)
			return noReadCount;
		
		if(DiskUtil.getDatabaseHelper() != null){			
			SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();			
			if(rdDB != null){

				// An aggregate count with no GROUP BY yields exactly one row, so the first row
				// always holds the total.
				Cursor result = rdDB.rawQuery("select count(0) from ofChatHistory where (sender_name = ?) and is_read = 0;", new String[]{contact});
				
				result.moveToFirst();
				if (!result.isAfterLast()) {
					
					noReadCount = result.getInt(0);
				}
				
				result.close();					
			}					
		}
		
		return noReadCount;		
	}
	
	/**
	 * Counts the messages in both directions between the two users. The paging methods use this
	 * total to work out their offsets; it is 0 if either name is null.
	 */
	private int getContactAllFromDB(String sender,String receiver){
		
		int noReadCount = 0;
		
		if(sender == null || receiver == null)
			return noReadCount;
		
		if(DiskUtil.getDatabaseHelper() != null){			
			SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();			
			if(rdDB != null){

				// The arguments go in sender, receiver, receiver, sender order so that each
				// bracketed pair matches one direction.
				Cursor result = rdDB.rawQuery("select count(0) from ofChatHistory where (sender_name=? and receiver_name=?)" +
												" or (sender_name=? and receiver_name=?) ;", new String[]{sender, receiver, receiver, sender});
				
				result.moveToFirst();
				if (!result.isAfterLast()) {
					
					noReadCount = result.getInt(0);
				}
				
				result.close();					
			}					
		}
		
		return noReadCount;		
	}
	
	/**
	 * Marks every unread row sent by contact as read, whatever its receiver. Nothing changes when
	 * contact is null or no writable database is available.
	 */
	private void setAllMessageRead(String contact){
		
		if(contact == null)
			return;
		
		if(DiskUtil.getDatabaseHelper() != null){			
			SQLiteDatabase wrDB = DiskUtil.getDatabaseHelper().getWriteDB();			
			if(wrDB != null){
			
				wrDB.execSQL("UPDATE ofChatHistory SET is_read=1 WHERE sender_name = ? and is_read=0;", new Object[]{contact});							
			}					
		}		
	}
	
	/**
	 * The flag is volatile, so a stop or start set on another thread is seen by the loop in
	 * startXMPPPing.
	 */
	public void setXMPPPingStart(){			
		
		isXMPPPingStop = false;
	}
	
	public void setXMPPPingStop(){
		
		isXMPPPingStop = true;
	}
	
	public void setHistoryLoadEntity(HistoryLoadEntity hisLoadEntity){
		
		mHisLoadEntity = hisLoadEntity;
	}
	
	public void setChatUser(String chatUser){
		
		ChatUser = chatUser;
	} 
	
	public void setChatSender(String chatSender){
		
		ChatSender = chatSender;
	}
	
	public void setChatReceiver(String receiver){
		
		ChatReceiver = receiver;
	}
	
	public void setPeer(String host,int port){
		XMPPHOST = host;
		XMPPPORT = port;
	}
	
	public void setAccount(String userName,String password){
		
		XMPPUser = userName;
		XMPPPassword = password;
	}
	
	public void setDBGetChatsCallBack(Utils.MyCallBack dbGetChatsCallBack){
		DBGetChatsCallBack = dbGetChatsCallBack;
	}
	
	public void setXMPPContactsCallback(Utils.MyCallBack xmppContactsCallback){

		XMPPContactsCallback = xmppContactsCallback;
	}
	
	public void setCallBack(Utils.MyCallBack callBack){
		CallBack = callBack;
	}
	
	public void setMessageListener(MessageListener msgListener){
		
		mMessageListener = msgListener;
	}
	
	public void setChatContent(ChatEntity chatEntity){
		mChatEntity = chatEntity;
	}
	
	public void setMUCChatContent(MUCChatEntity mucChatEntity){
		
		mMUCChatEntity = mucChatEntity;
	}
	
	/**
	 * Returns true without a callback when the connection is already up. Otherwise it tries hosts
	 * and reports the outcome through CallBack.
	 */
	public boolean startConnect(){
		
		synchronized(XMPPMonitorSync.Sync){
		
			if(mConn == null || mConn.get() == null)
				return false;
			
			boolean connectResult = true;
			
			if(mConn != null && mConn.get() != null){
				
				if(mConn.get().getConnection() == null || !mConn.get().getConnection().isConnected()){
					
					// try the configured IM hosts until one connects
					connectResult = false;
					// If getImHosts is empty the loop never runs, connectResult stays false and
					// OF_RECV_DISCONNECTED is reported.
					for(String imAddress:Parameter.getInstance().getImHosts()){							
						// Each configured IM host is tried in turn with the configured server
						// port, and the host that connects stays set on the manager.
						mConn.get().setPeer(imAddress, Config.XMPPServerPort);							
						try {									
							
							// A false return and a thrown exception are treated alike: both move
							// on to the next host.
							if(!mConn.get().XMPPConnect()){
								connectResult = false;
							} 
							
							else {									
								
								connectResult = true;
								break;
							}							
							
						} catch (IOException e) {	
							
							connectResult = false;										
							e.printStackTrace();
						} catch (XMPPException e) {	
							
							connectResult = false;										
							e.printStackTrace();
						} catch (SmackException e) {	
							
							connectResult = false;										
							e.printStackTrace();
						}
					}
					
					// OF_RECV_DISCONNECTED reports a disconnect and OF_RECV_CONNECTED a connection;
					// these codes are shared with the other tasks below.
					if (!connectResult && CallBack != null)
			        {					        	
						CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");
			        }
					
					else if(connectResult && CallBack != null)
						CallBack.result(Config.OF_RECV_CONNECTED, "Connected");
				} else {
					
					connectResult = true;
				}				
			}			
					
			return connectResult;
		}
	}
	
	/**
	 * Sets the account and logs in on the current connection, so CONNECT must have succeeded
	 * first. If the manager is gone, it returns true without trying.
	 */
	public boolean startLogin(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			boolean loginResult = true;
			
			if(mConn != null && mConn.get() != null){
				try {	
					
					mConn.get().setAccount(XMPPUser, XMPPPassword);
					mConn.get().login();
					
					// OF_RECV_LOGON reports a successful login. An IOException returns false without
					// a callback, unlike the Smack and XMPP errors, which also send
					// OF_RECV_DISCONNECTED.
					if(CallBack != null)
						CallBack.result(Config.OF_RECV_LOGON, "Logon.");
					
				} catch (IOException e) {					
					
					loginResult = false;							
					e.printStackTrace();
				} catch (SmackException e) {	
					loginResult = false;
					e.printStackTrace();
					if(CallBack != null)
			        	CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");
				} catch (XMPPException e) {
					loginResult = false;
					e.printStackTrace();
					if(CallBack != null)
			        	CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");
				}				
			}			
			return loginResult;
		}		
	}
	
	/**
	 * Runs for LOGOUT and calls XMPPDisconnect. A NotConnectedException is only logged, and no
	 * callback is sent either way.
	 */
	public void startLogout(){
		synchronized(XMPPMonitorSync.Sync){
			if(mConn != null && mConn.get() != null){
				
				try {
					mConn.get().XMPPDisconnect();
				} catch (SmackException.NotConnectedException e) {										
					e.printStackTrace();
				}				
			}
		}		
	}
	
	/**
	 * Runs for DISCONNECT and calls XMPPDestroy. As in startLogout, a NotConnectedException is
	 * only printed.
	 */
	public void startDestroy(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(mConn != null && mConn.get() != null){
				try {
					mConn.get().XMPPDestroy();
				} catch (SmackException.NotConnectedException e) {										
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds one map per profile contact with the keys username, servicename, noreadcount, staff,
	 * gradeclass, school, contactheadresid and, when any history exists, chatcontent and
	 * createdate. Nothing is sent unless the connection is up.
	 */
	public void startGetContacts(){		
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(mConn != null && mConn.get() != null && mConn.get().getConnection() != null && mConn.get().getConnection().isConnected()){
				
				if(XMPPContactsCallback != null){
					
					List<HashMap<String, String>> userContacts = new ArrayList<HashMap<String, String>>();
					
					// The profile is read from disk only when the in-memory contact list is empty;
					// otherwise the cached contacts are used.
					if(Profile.getInstance().getContacts().size() == 0){
						
						Profile.getInstance().load(DiskUtil.getProfileFilePath());
					}
					
					for(HashMap<String, String> contact:Profile.getInstance().getContacts()){
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						String XMPPDomain = mConn.get().getConnection().getServiceName();
						// When the service name is an IP address, a fixed host name takes its
						// place, so phone 123 yields the address 123@<that host>/Smack.
						if(CommonFunction.isIP(XMPPDomain)){
							
							XMPPDomain = "chat.server.example";
						}
						
						map.put("username", contact.get("phone"));
						map.put("servicename", contact.get("phone") + "@" + XMPPDomain + "/Smack");
						// Counts unread messages from this phone to any receiver; see
						// getContactNoReadFromDB.
						map.put("noreadcount", String.valueOf(getContactNoReadFromDB(contact.get("phone"))));
						map.put("staff", contact.get("staff"));
						// String concatenation turns a missing grade or class into the text null,
						// so grade 3 with no class gives 3null.
						map.put("gradeclass", contact.get("grade") + contact.get("class"));
						map.put("school", contact.get("school"));
						
						if(DiskUtil.getDatabaseHelper() != null){
							
							SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();
							if(rdDB != null){
								
								String phone = String.valueOf(contact.get("phone"));
								// Rows are sorted by create_date descending, so the single row read
								// below is the latest message involving this phone, sent or
								// received.
								Cursor result = rdDB.rawQuery("SELECT chat_content,is_mine,create_date FROM ofChatHistory WHERE (sender_name=?) or " +
																"(receiver_name=?) order by create_date desc;", new String[]{phone, phone});
								
								result.moveToFirst();
								if (!result.isAfterLast()) {
									
									String chatContent = result.getString(0);
									String createDate = result.getString(2);
									
									map.put("chatcontent", chatContent);
									map.put("createdate", createDate);
								}
								
								result.close();									
							}
						}
						
						// Every contact gets the same head image resource id, stored as a decimal
						// string.
						map.put("contactheadresid",String.valueOf(R.drawable.tx));

						userContacts.add(map);
					}					
					// OF_TO_GET_CONTACTS delivers the contact list; it is sent only while connected
					// and only when XMPPContactsCallback is set.
					XMPPContactsCallback.resultMapList(Config.OF_TO_GET_CONTACTS, userContacts);
				}				
			}			
		}		
	}
	
	public void startGetLatestContactInfo(){
		
	}
	
	/**
	 * Destroys any current chat before pointing the chat manager at ChatUser and creating a new
	 * chat with the listener. This order makes the new chat target the current ChatUser.
	 */
	public void startCreateChat(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(mConn != null && mConn.get() != null && mConn.get().getChatManager() != null){
				
				if(mMessageListener != null){
				
					mConn.get().getChatManager().destroyChat();
					mConn.get().getChatManager().setChatUser(ChatUser);
					mConn.get().getChatManager().createChat(mMessageListener);
				}				
			}
		}
	}
	
	public void startCreateMUCChat(){
		
		synchronized(XMPPMonitorSync.Sync){
			if(mConn != null && mConn.get() != null){
				
			}
		}		
	}
	
	/**
	 * Needs a chat created earlier by CREATECHAT and a ChatEntity with non-null content; otherwise
	 * it returns silently. The message is stored and echoed only after sendMessage returns without
	 * throwing.
	 */
	public void startSendChatMsg(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(mConn != null && mConn.get() != null){
				
				if(mConn.get().getChatManager() != null && mConn.get().getChatManager().getChat() != null){
					
					if(mChatEntity != null && mChatEntity.getChatContent() != null){							
						
						try {
							
							if(!mConn.get().getChatManager().isInChat() && CallBack != null){
								
								CallBack.result(Config.OF_RECV_SEND_FAILED, "Disconnected.");									
							}									
							
							else{					
								
								// The same IP-to-fixed-host substitution as in startGetContacts.
								String XMPPDomain = mConn.get().getConnection().getServiceName();
								if(CommonFunction.isIP(XMPPDomain)){									
									XMPPDomain = "chat.server.example";
								}
								
								Message chatMsg = new Message(mChatEntity.getSenderName() + "@" + XMPPDomain + "/Smack", Message.Type.chat);
								
								chatMsg.setBody(mChatEntity.getChatContent());
								
								// Adds a delivery receipt request, so a receiving client that
								// supports receipts can acknowledge the message.
								DeliveryReceiptManager.addDeliveryReceiptRequest(chatMsg);
								
								mConn.get().getChatManager().getChat().sendMessage(chatMsg);
								
								if(DiskUtil.getDatabaseHelper() != null){
									
									SQLiteDatabase wrDB = DiskUtil.getDatabaseHelper().getWriteDB();
									if(wrDB != null){
										
										// The eight values come from mChatEntity in the same order
										// as the column list, including its is_mine and is_read
										// flags.
										wrDB.execSQL("INSERT INTO ofChatHistory (" +
													"school_name,grade_name,sender_name,receiver_name,chat_content," +
													"create_date,is_mine,is_read) VALUES (?,?,?,?,?,?,?,?);",
													new Object[]{
													mChatEntity.getSchoolName(),
													mChatEntity.getGradeName(),
													mChatEntity.getSenderName(),
													mChatEntity.getReceiverName(),
													mChatEntity.getChatContent(),
													mChatEntity.getCreateDate(),
													mChatEntity.getIsMine(),
													mChatEntity.getIsRead()});										
									}									
								}	
								
								if(CallBack != null){
									
									HashMap<String, String> contentMap = new HashMap<String, String>();
									contentMap.put("body", mChatEntity.getChatContent());
									contentMap.put("from", mChatEntity.getSenderName());
									contentMap.put("to", mChatEntity.getReceiverName());
									// OF_RECV_SEND_SUCCESS echoes the sent message (body, from, to) to the UI.
									CallBack.resultMaps(Config.OF_RECV_SEND_SUCCESS, contentMap);
								}
							}							
						} catch (SmackException.NotConnectedException e) {							
							
							// On NotConnectedException nothing is written to history, and
							// OF_RECV_SEND_FAILED is reported.
							e.printStackTrace();							
							System.out.println("++++++++SmackException.NotConnectedException:" + e.getMessage());							
							if(CallBack != null)
								CallBack.result(Config.OF_RECV_SEND_FAILED, "Disconnected.");							
						}						
					}					
				}				
			}			
		}		
	}
	
	public void startSendMUCChatMsg(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(mConn != null && mConn.get() != null){
					
				if(mMUCChatEntity != null){
					
					// MUC messages are sent through the XMPPMUCChatManager singleton, not through
					// mConn. On success OF_RECV_MUC_SEND_SUCCESS echoes the message; on failure
					// OF_RECV_SEND_FAILED is sent.
					if(XMPPMUCChatManager.getInstance().SendMsgToMUCRoom(mMUCChatEntity.mMUCChatContent)){
						
						if(CallBack != null){
							
							HashMap<String, String> contentMap = new HashMap<String, String>();
							contentMap.put("body", mMUCChatEntity.mMUCChatContent);
							contentMap.put("from", mMUCChatEntity.mMUCChatSender);
							contentMap.put("to", mMUCChatEntity.mMUCChatReceiver);
							CallBack.resultMaps(Config.OF_RECV_MUC_SEND_SUCCESS, contentMap);
						}
					} else {
						
						if(CallBack != null)
							CallBack.result(Config.OF_RECV_SEND_FAILED, "Disconnected.");
					}					
				}				
			}
		}
	}
	
	/**
	 * Loads the newest page of the ChatSender–ChatReceiver conversation, ordered oldest first. It
	 * sends nothing when the pair has no messages.
	 */
	public void startGetChats(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(DiskUtil.getDatabaseHelper() != null){
			
				if(DBGetChatsCallBack != null){
					if(ChatSender != null && ChatReceiver != null){
						List<HashMap<String, String>> chats = new ArrayList<HashMap<String, String>>();			
						
						SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();
						
						//load the latest 10 chats between the two users
						
						int allCount = getContactAllFromDB(ChatSender, ChatReceiver);
						// With 25 messages and a limit of 10, the index is 15 and the count is 10,
						// so rows 16 to 25 load. With 4 messages, the index is 0 and the count is
						// 4.
						int hisLoadIndex = ((allCount - Config.CHAT_PER_LOAD_LIMIT) < 0)?0:(allCount - Config.CHAT_PER_LOAD_LIMIT);
						int hisLoadCount = ((allCount - Config.CHAT_PER_LOAD_LIMIT) < 0)?allCount:Config.CHAT_PER_LOAD_LIMIT;
						
						if(hisLoadCount != 0){

							// Ascending order plus LIMIT offset,count picks the newest window
							// while keeping it in time order for display.
							Cursor result = rdDB.rawQuery("SELECT chat_content,is_mine,is_read,sender_name,receiver_name,create_date " +
									"FROM ofChatHistory WHERE (sender_name=? and receiver_name=?) or " +
									"(sender_name=? and receiver_name=?) order by create_date limit "+hisLoadIndex+","+hisLoadCount+";",
									new String[]{ChatSender, ChatReceiver, ChatReceiver, ChatSender});
						
							result.moveToFirst();
							while (!result.isAfterLast()) {
								
								String chatContent = result.getString(0);
								int isMine = result.getInt(1);
								int isRead = result.getInt(2);
								String sender = result.getString(3);
								String receiver = result.getString(4);
								String createDate = result.getString(5);
								
								HashMap<String, String> chatMap = new HashMap<String, String>();
								chatMap.put("chatcontent", chatContent);
								chatMap.put("ismine", String.valueOf(isMine));
								chatMap.put("isread", String.valueOf(isRead));
								chatMap.put("sender", sender);
								chatMap.put("receiver", receiver);
								chatMap.put("createdate", createDate);
								
								// Rows with null content are dropped, so the list can be shorter
								// than hisLoadCount.
								if(chatContent != null){
								
									chats.add(chatMap);
									System.out.println("++++++++Get chat content from DB:" + chatContent + "ismine:" + isMine + "isread:" + isRead + "sender:" + sender + "receiver:" + receiver);
								}				
								
								result.moveToNext();
							}
							
							result.close();
							
							// OF_TO_GET_CHATS delivers the initial page of chats.
							DBGetChatsCallBack.resultMapList(Config.OF_TO_GET_CHATS, chats);						
						}
					}				
				}				
			}			
		}		
	}
	
	/**
	 * Loads the page just older than the mCurChatCount messages already shown, up to
	 * mWillLoadCount rows, using the sender and receiver in mHisLoadEntity.
	 */
	public void startGetMoreHis(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(DiskUtil.getDatabaseHelper() != null){
			
				if(DBGetChatsCallBack != null){
					if(mHisLoadEntity != null){
						List<HashMap<String, String>> chats = new ArrayList<HashMap<String, String>>();			
						
						SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();

						int allCount = getContactAllFromDB(mHisLoadEntity.mSender, mHisLoadEntity.mReceiver);
						// With 25 in total, 10 shown and 10 wanted, 15 is not below 10, so the
						// index is 5 and the count is 10 (rows 6 to 15). With 20 shown, 5 is below
						// 10, so the index is 0 and the count is 5. With all 25 shown, the count
						// is 0 and no callback is sent.
						int hisLoadIndex = ((allCount - mHisLoadEntity.mCurChatCount) < mHisLoadEntity.mWillLoadCount)?0:(allCount - mHisLoadEntity.mCurChatCount - mHisLoadEntity.mWillLoadCount);
						int hisLoadCount = ((allCount - mHisLoadEntity.mCurChatCount) < mHisLoadEntity.mWillLoadCount)?(allCount - mHisLoadEntity.mCurChatCount):mHisLoadEntity.mWillLoadCount;
						
						if(hisLoadCount != 0){

							String hisSender = String.valueOf(mHisLoadEntity.mSender);
							String hisReceiver = String.valueOf(mHisLoadEntity.mReceiver);
							Cursor result = rdDB.rawQuery("SELECT chat_content,is_mine,is_read,sender_name,receiver_name,create_date " +
									"FROM ofChatHistory WHERE (sender_name=? and receiver_name=?) or " +
									"(sender_name=? and receiver_name=?) order by create_date limit "+hisLoadIndex+","+hisLoadCount+";",
									new String[]{hisSender, hisReceiver, hisReceiver, hisSender});
						
							result.moveToFirst();
							while (!result.isAfterLast()) {
								
								String chatContent = result.getString(0);
								int isMine = result.getInt(1);
								int isRead = result.getInt(2);
								String sender = result.getString(3);
								String receiver = result.getString(4);
								String createDate = result.getString(5);
								
								HashMap<String, String> chatMap = new HashMap<String, String>();
								chatMap.put("chatcontent", chatContent);
								chatMap.put("ismine", String.valueOf(isMine));
								chatMap.put("isread", String.valueOf(isRead));
								chatMap.put("sender", sender);
								chatMap.put("receiver", receiver);
								chatMap.put("createdate", createDate);
								if(chatContent != null)
									chats.add(chatMap);
								
								result.moveToNext();
							}
							
							result.close();
							
							// OF_TO_GET_MORE_HIS_CHATS delivers an older-history page, kept separate
							// from OF_TO_GET_CHATS so the UI can prepend it.
							DBGetChatsCallBack.resultMapList(Config.OF_TO_GET_MORE_HIS_CHATS, chats);						
						}
					}				
				}				
			}			
		}		
	}
	
	/**
	 * Counts unread messages to ChatUser from all senders and reports them with
	 * OF_RECV_GET_ALL_NOREAD_CHATS_COUNT. This method does not take the shared lock.
	 */
	public void startGetAllNoReadChatCount(){
		
		int noReadChatsCounts = 0;
		
		if(ChatUser != null && CallBack != null){
			
			if(DiskUtil.getDatabaseHelper() != null){			
				SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();			
				if(rdDB != null){

					Cursor result = rdDB.rawQuery("select count(0) from ofChatHistory where receiver_name = ? and is_read = 0;", new String[]{ChatUser});
					result.moveToFirst();					
					// The count query always returns one row, so the callback fires whenever
					// ChatUser, CallBack and a readable database are present.
					if (!result.isAfterLast()) {						
						
						noReadChatsCounts = result.getInt(0);														
						CallBack.result(Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT, noReadChatsCounts);
					}					
					result.close();
				}
			}
		}		
	}
	
	/**
	 * Ends the current one-to-one chat through the chat manager. After this, SEND tasks find no
	 * chat until CREATECHAT runs again.
	 */
	public void startDestoryChat(){
		
		synchronized(XMPPMonitorSync.Sync){
			if(mConn != null && mConn.get() != null && mConn.get().getChatManager() != null){
				
				mConn.get().getChatManager().destroyChat();
			}
		}
	}
	
	public void startGetNoReadChatsCount(String chatUser){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(chatUser != null){
				
				// Unread count here is by sender only (see getContactNoReadFromDB), reported with
				// the same OF_RECV_GET_ALL_NOREAD_CHATS_COUNT.
				int noReadChatsCounts = getContactNoReadFromDB(chatUser);
				if(CallBack != null){
					
					CallBack.result(Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT, noReadChatsCounts);
				}
			}
		} 
	}
	
	/**
	 * Unlike startGetContacts, this limits the latest message to the conversation between each
	 * contact and ChatUser, and it lists only contacts with such a message.
	 */
	public void startGetAllLatestChatsByContacts(){
		
		synchronized(XMPPMonitorSync.Sync){
			
			if(mConn != null && mConn.get() != null && mConn.get().getConnection() != null && mConn.get().getConnection().isConnected()){
					
				if(CallBack != null && ChatUser != null)
				{
					List<HashMap<String, String>> contactsLatestChats = new ArrayList<HashMap<String, String>>();
					
					if(Profile.getInstance().getContacts().size() == 0){
						
						Profile.getInstance().load(DiskUtil.getProfileFilePath());
						
						if(Profile.getInstance().getContacts().size() == 0){
							
							// With no contacts even after loading the profile,
							// OF_RECV_GET_ALL_LATEST_CHATS is sent with null. The loop then runs
							// over the empty list and it is sent again with an empty list.
							CallBack.resultMapList(Config.OF_RECV_GET_ALL_LATEST_CHATS, null);						
						}
					}
						
					for(HashMap<String, String> contact:Profile.getInstance().getContacts()){
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						map.put("username", contact.get("phone"));
						
						String XMPPDomain = mConn.get().getConnection().getServiceName();
						if(CommonFunction.isIP(XMPPDomain)){							
							XMPPDomain = "chat.server.example";
						}
						
						map.put("servicename", contact.get("phone") + "@" + XMPPDomain + "/Smack");
						// noreadcount counts unread messages from this phone to any receiver,
						// while noreadchatcount below counts only those addressed to ChatUser.
						map.put("noreadcount", String.valueOf(getContactNoReadFromDB(contact.get("phone"))));
						map.put("staff", contact.get("staff"));
						map.put("gradeclass", contact.get("grade") + contact.get("class"));
						map.put("school", contact.get("school"));
						
						String phone = String.valueOf(contact.get("phone"));
						
						if(DiskUtil.getDatabaseHelper() != null){
							
							SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();
							if(rdDB != null){
								
								// Descending create_date puts the latest message between this
								// phone and ChatUser in the first row.
								Cursor result = rdDB.rawQuery("SELECT chat_content,create_date,is_mine,is_read FROM ofChatHistory WHERE (sender_name=? and receiver_name=?) or " +
										"(sender_name=? and receiver_name=?) order by create_date desc;", new String[]{phone, ChatUser, ChatUser, phone});
								
								result.moveToFirst();
								if (!result.isAfterLast()) {
									
									map.put("content", result.getString(0));										
									map.put("createdate", result.getString(1));	
									map.put("ismine", String.valueOf(result.getInt(2)));
									map.put("isread", String.valueOf(result.getInt(3)));
								}
								
								result.close();									
							}
						}		
						
						map.put("contactheadresid",String.valueOf(R.drawable.tx));
						
						// name holds the contact's staff value; username and servicename are
						// written again with the same values as above.
						map.put("name", contact.get("staff"));
						map.put("username", contact.get("phone")); 
						map.put("servicename", contact.get("phone") + "@" + XMPPDomain + "/Smack");
						
						if(DiskUtil.getDatabaseHelper() != null){			
							SQLiteDatabase rdDB = DiskUtil.getDatabaseHelper().getReadDB();			
							if(rdDB != null){
			
								Cursor result = rdDB.rawQuery("select count(0) from ofChatHistory where(sender_name=?) and " +
										"(receiver_name=?) and  is_read = 0;", new String[]{phone, ChatUser});
								result.moveToFirst();
								if (!result.isAfterLast()) {
									
									map.put("noreadchatcount", String.valueOf(result.getInt(0)));										
								}
								
								else{		
									map.put("noreadchatcount", String.valueOf(0));		
								}				
								result.close();
							}					
						}		
						
						else
							map.put("noreadchatcount", String.valueOf(0));
						
						// only contacts that already have a chat are listed
						if(map.get("content") != null && map.get("content").length() > 0){
						
							contactsLatestChats.add(map);
						}		
					}				
					// The list keeps profile contact order, not message recency.
					CallBack.resultMapList(Config.OF_RECV_GET_ALL_LATEST_CHATS, contactsLatestChats);
				}							
			}
		}		
	}
	
	/**
	 * Does not take the shared lock, so it can loop while other tasks run. It returns immediately
	 * if CallBack, the manager or its connection is missing.
	 */
	public void startXMPPPing(){
		
		if(CallBack == null || mConn == null || mConn.get() == null || mConn.get().getConnection() == null)
			return;
		
		// The loop ends when setXMPPPingStop is called, the connection drops or the thread is
		// interrupted. Failed pings and the other exceptions report a code and keep looping.
		while(!isXMPPPingStop && mConn.get().getConnection().isConnected()){
		
			try {
				
				// A failed ping reports OF_RECV_DISCONNECTED, but the loop carries on for as long
				// as isConnected() stays true.
				if(!mConn.get().XMPPPing()){
					
					if(CallBack != null)
						CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");
				}
				
				// Waits between pings; an interrupt during this wait is the only exception that
				// ends the loop from inside.
				Thread.sleep(Config.XMPPMonitorThreadKeepAliveSlotTime);							
				
			} catch (SmackException.NotConnectedException e) {										
				
				e.printStackTrace();
				
				if(CallBack != null)
					CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");				
			} catch (XMPPException.XMPPErrorException e) {					
				e.printStackTrace();
				
				if(CallBack != null)
					CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");
			} catch (SmackException.NoResponseException e) {	
				
				e.printStackTrace();
				
				if(CallBack != null)
					CallBack.result(Config.OF_RECV_DISCONNECTED, "Disconnected.");
			} catch (InterruptedException e) {			
				e.printStackTrace();
				
				if(CallBack != null)
					CallBack.result(Config.THREAD_INTERRUPT_ERROR, "Thread interrupted.");
				break;
			}			
		}	
	}

	/**
	 * Runs the single task given to the constructor. Any boolean result from startConnect or
	 * startLogin is dropped here, and callers learn the outcome only from CallBack.
	 */
	@Override
	public void run() {
		
		switch(mXMPPTask){
		
		case CONNECT:
			startConnect();
			break;
		
		case DISCONNECT:
			startDestroy();
			break;
		
		case LOGIN:
			startLogin();
			break;
			
		case LOGOUT:
			startLogout();
			break;
		
		case GETCONTACTS:
			startGetContacts();			
			break;
		
		case SEND:			
			startSendChatMsg();
			break;
		case MUCSEND:			
			startSendMUCChatMsg();
			break;
		case CREATECHAT:
			startCreateChat();
			break;
		case GETCHATS:
			// Marks the receiver's messages read before the query, so the rows loaded by
			// startGetChats already show is_read as 1.
			setAllMessageRead(ChatReceiver);
			startGetChats();
			break;
		case GETMOREHIS:
			startGetMoreHis();
			break;
		case DESTROYCHAT:
			startDestoryChat();
			break;	
		case GETALLNOREADCHATSCOUNT:	
			startGetAllNoReadChatCount();
			break;
		case GETNOREADCHATSCOUNT:
			startGetNoReadChatsCount(ChatUser);
			break;
		case GETALLLATESTCHATS:
			startGetAllLatestChatsByContacts();
			break;			
		
		case PING:
			startXMPPPing();
			break;
		}
	}
}
