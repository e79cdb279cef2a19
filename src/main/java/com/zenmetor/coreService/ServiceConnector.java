/*
 * Connects an activity to the bound AxService and carries commands and results between them as
 * Android Messages tagged with Config codes. Requests go out through mService, while results come
 * back to mMessenger, whose IncomingHandler sends each code to the owning activity by checking its
 * concrete type. The expected order is: construct with the activity, call the setters, then
 * connectService. When the binding completes, onServiceConnected registers this client, notifies
 * the listener, and sends connect, login and screen-specific requests. Every send method quietly
 * does nothing while mService is null, which covers the time before the binding completes.
 */
package com.zenmetor.coreService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;

import com.zenmetor.guardian.AttendanceActivity;
import com.zenmetor.guardian.ChatActivity;
import com.zenmetor.guardian.ContactActivity;
import com.zenmetor.guardian.ExaminationActivity;
import com.zenmetor.guardian.GroupChatActivity;
import com.zenmetor.guardian.HistoryMessageActivity;
import com.zenmetor.guardian.HomeworkActivity;
import com.zenmetor.guardian.InformationActivity;
import com.zenmetor.guardian.InteractiveActivity;
import com.zenmetor.guardian.MainActivity;
import com.zenmetor.guardian.Utils;
import com.zenmetor.util.ChatEntity;
import com.zenmetor.util.Config;
import com.zenmetor.util.ContactEntity;
import com.zenmetor.util.HistoryLoadEntity;
import com.zenmetor.util.MUCChatEntity;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.UINotifyType;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConnector {

	/**
	 * Interface for remote service connected listener.
	 *
	 */
	public static interface ServiceConnectListener {
		/**
		 * Called from onServiceConnected on the main thread, after the register message has been
		 * sent and isBound is set, but before the XMPP connect and login requests go out.
		 */
		public void onConnected(); // call on service connected
	}
	
	/**
	 * Class for interacting with the main interface of the service.
	 *
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		// Order matters: the register message (REG_CLIENT) goes first so the service has our replyTo
		// before any XMPP command triggers a reply.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established,
			// giving us the object we can use to interact with the service.
			mService = new Messenger(service);
			// If sending REG_CLIENT fails, the stack trace is printed and the rest still runs, so
			// isBound becomes true and the XMPP requests are still attempted.
			try {
				// register this client
				Message msg = Message.obtain(null, Config.REG_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			isBound = true;
			if(listener != null) listener.onConnected();
			// The connect request is sent before the login request, through the same Messenger, so
			// the service queues connect first. Login uses the user name and password currently
			// stored in the Parameter singleton.
			if(container != null) {
				ServiceXMPPConnect();
				ServiceXMPPLogin(Parameter.getInstance().getUserName(), Parameter.getInstance().getPassword());
				// On a chat screen this opens a chat with mChatReceiver, and nothing is sent if
				// that is null. Stored chats are fetched only when the screen holds none, so a
				// rebind after chats are loaded does not fetch them again.
				if(container.get() !=null && container.get() instanceof ChatActivity) {
					ServiceXMPPCreateChat(mChatReceiver);
					ChatActivity activity = (ChatActivity)container.get();
					if(activity.GetAllChatCount() == 0){
						ServiceXMPPGetChats(mSender,mReceiver);
					}
				}
				// The reply comes back as OF_RECV_GET_ALL_NOREAD_CHATS_COUNT and is handled by
				// ShowAllNoReadChatCount below.
				if(container.get() !=null && container.get() instanceof MainActivity) {
					ServiceXMPPGetAllNoReadChatCount(Parameter.getInstance().getUserName());
				}
				if(container.get() !=null && container.get() instanceof GroupChatActivity) {
					ServiceXMPPCreateMUCChat();
				}
			}
		}

		// The framework calls this when the service process dies and keeps the binding.
		// onServiceConnected runs again if the service restarts, which re-registers this client
		// and logs in again.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			try {
				// unregister this client
				Message msg = Message.obtain(null, Config.UNREG_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mService = null;
			isBound = false;
			ServiceXMPPLogout();
			ServiceXMPPDisconnect();
		}
	};
	
	/**
	 * Static and holding only a weak reference, so messages still queued do not keep a finished
	 * activity alive. Its Handler uses the Looper of the thread that constructs it, so
	 * ServiceConnector must be created on a thread that has a Looper.
	 */
	static class IncomingHandler extends Handler {
        /**
         * This is the same WeakReference instance as ServiceConnector.container, so both see the
         * activity disappear at the same time.
         */
        WeakReference<ActionBarActivity> mActivity;
        
        public IncomingHandler(WeakReference<ActionBarActivity> activity) {
            mActivity = activity;
        }
        
        @Override
	public void handleMessage(android.os.Message msg) {
        	// Once the activity has been collected, every message is dropped here without reaching
        	// super.handleMessage.
        	if(mActivity.get() == null)
        		return;
			
        	// Messages are forwarded as fresh copies because the Looper recycles the received msg
        	// after handleMessage returns. A screen handler that runs later would otherwise read a
        	// reused Message.
        	Message tmpMsg = new Message();
			switch (msg.what) {
			// A contact screen gets a copy through its own handler, the main screen gets the
			// ContactEntity directly, and any other screen ignores the contacts.
			case Config.OF_RECV_GET_CONTACTS:
				Bundle bundle = new Bundle();
				bundle.putSerializable("chatcontact", msg.getData().getSerializable("chatcontact"));
				tmpMsg.setData(bundle);
				tmpMsg.what = Config.OF_RECV_GET_CONTACTS;
				
				if(mActivity.get() instanceof ContactActivity) {
					((ContactActivity)mActivity.get()).getHandler().sendMessage(tmpMsg);
				}
				if(mActivity.get() instanceof MainActivity) {
					((MainActivity)mActivity.get()).NotifyContacts((ContactEntity)msg.getData().getSerializable("chatcontact"));
				}
				
				break;
			// The copy keeps the original what, so the group chat screen can tell a received
			// message from a send confirmation. If that screen has no handler yet, the method
			// returns before super.handleMessage.
			case Config.OF_RECV_GCHAT:
			case Config.OF_RECV_MUC_SEND_SUCCESS:
				// forward to the group chat screen
				if(mActivity.get() !=null && mActivity.get() instanceof GroupChatActivity) {
					GroupChatActivity activity = (GroupChatActivity)mActivity.get();
					if(activity.getHandler() !=null){
						Message newMsg = new Message();
						newMsg.what = msg.what;
						Bundle newBundle = new Bundle(msg.getData());				
						newMsg.setData(newBundle);
						activity.getHandler().sendMessage(newMsg);
					}else{
						return;
					}
				}
				break;
			// These three codes reach the chat screen with their own what and a copy of the
			// Bundle. Other screens drop them.
			case Config.OF_RECV_CHAT: 
			case Config.OF_RECV_GET_CHATS:
			case Config.OF_RECV_SEND_SUCCESS:
				// forward to the chat screen
				if(mActivity.get() !=null && mActivity.get() instanceof ChatActivity) {
					ChatActivity activity = (ChatActivity)mActivity.get();
					if(activity.getHandler() !=null){
						Message newMsg = new Message();
						newMsg.what = msg.what;
						Bundle newBundle = new Bundle(msg.getData());				
						newMsg.setData(newBundle);
						activity.getHandler().sendMessage(newMsg);
					}else{
						return;
					}
				}
				break;
			// Only the main screen reacts, by asking for contacts again.
			case Config.OF_RECV_LOGON:
				// the service's XMPP connection came up, logged on or went down
				if(mActivity.get() instanceof MainActivity) {
					((MainActivity)mActivity.get()).askContacts();
				}
				break;
			case Config.OF_RECV_GET_NOREAD_CHATS_COUNT:
				if(mActivity.get() !=null && mActivity.get() instanceof MainActivity) {
					MainActivity activity = (MainActivity)mActivity.get();
					// Builds an entity from the sender in "from" and the count in
					// "noreadchatcount". All other fields are empty strings or 0. Bundle.getInt
					// gives 0 when the key is absent.
					ContactEntity contactEntity = new ContactEntity(msg.getData().getString("from") ,"", msg.getData().getInt("noreadchatcount"), "", "", "", "","",0);
					activity.NotifyContactNoReadChatsCount(contactEntity);
				}
				break;
			case Config.OF_RECV_GET_ALL_NOREAD_CHATS_COUNT: 
				if(mActivity.get() !=null && mActivity.get() instanceof MainActivity) {
					MainActivity activity = (MainActivity)mActivity.get();
					// A missing "noreadchatcount" shows as 0.
					activity.ShowAllNoReadChatCount(msg.getData().getInt("noreadchatcount"));
				}
				break;
			// History pages go only to HistoryMessageActivity, copied like the chat results above.
			case Config.OF_RECV_GET_MORE_HIS_CHATS:
				if(mActivity.get() !=null && mActivity.get() instanceof HistoryMessageActivity) {
					HistoryMessageActivity activity = (HistoryMessageActivity)mActivity.get();
					if(activity.getHandler() !=null){
						Message newMsg = new Message();
						newMsg.what = msg.what;
						Bundle newBundle = new Bundle(msg.getData());				
						newMsg.setData(newBundle);
						activity.getHandler().sendMessage(newMsg);
					}else{
						return;
					}
				}
				break;
			// The main screen and the chat screen each show their own dialog. Other screens ignore
			// the loss.
			case Config.OF_RECV_DISCONNECTED:
				// connection lost
				if(mActivity.get() !=null && mActivity.get() instanceof MainActivity) {
					MainActivity activity = (MainActivity)mActivity.get();
					activity.ShowDisconnectedDialog();
				}
				if(mActivity.get() !=null && mActivity.get() instanceof ChatActivity) {
					ChatActivity activity = (ChatActivity)mActivity.get();
					activity.ShowDisconnectedDialog();
				}
				break;
			case Config.OF_RECV_CREATE_MUC_CHAT:
				if(mActivity.get() !=null && mActivity.get() instanceof MainActivity) {
					MainActivity activity = (MainActivity)mActivity.get();
					activity.ShowStartMUCChatDialog();
				}
				break;
			// Only InteractiveActivity receives the latest chats.
			case Config.OF_RECV_GET_ALL_LATEST_CHATS:
				if(mActivity.get() !=null && mActivity.get() instanceof InteractiveActivity) {
					InteractiveActivity activity = (InteractiveActivity)mActivity.get();
					// Unchecked cast: the service puts a List of ContactEntity under
					// "latestchatcontents".
					activity.NotifyAllLatestChats((List<ContactEntity>)msg.getData().getSerializable("latestchatcontents"));
				}
				break;
			// msg.obj must be a JSON string with string fields "id" and "path". For example,
			// {"id":"42","path":"img/a.jpg"} calls onImageReady(42, "img/a.jpg"). JSON that cannot
			// be parsed is printed and dropped.
			case Config.ImageReadyCommand:
				if(mActivity.get() !=null && (mActivity.get() instanceof AttendanceActivity || mActivity.get() instanceof MainActivity)) {
                    try {
                        JSONObject s = new JSONObject((String) msg.obj);
                        long id = Long.parseLong(s.getString("id"));
                        if(mActivity.get() instanceof AttendanceActivity) {
                            ((AttendanceActivity)mActivity.get()).onImageReady(id, s.getString("path"));
                        } else {
                            ((MainActivity)mActivity.get()).onImageReady(id, s.getString("path"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
				}
				break;
                // Shared record notices; each screen gets the code, and the flag is false only for
                // the code that screen itself owns (for example AttendanceReadyCommand for
                // attendance, HomeworkReadyCommand for homework).
                case Config.HomeworkReadyCommand:
                case Config.ScoreReadyCommand:
                case Config.InfoReadyCommand:
                case Config.AttendanceReadyCommand:
                case Config.InterActiveReadyCommand:
                    if(mActivity.get() != null && mActivity.get() instanceof InteractiveActivity) {
                        InteractiveActivity m = (InteractiveActivity)mActivity.get();
                        // For example, HomeworkReadyCommand gives true here, and
                        // InterActiveReadyCommand gives false.
                        m.onNewInteractiveCome(msg.what, Config.InterActiveReadyCommand != msg.what);

                    }
                    if(mActivity.get() != null && mActivity.get() instanceof AttendanceActivity) {
                        AttendanceActivity m = (AttendanceActivity)mActivity.get();
                        // The attendance screen reloads with a null argument before the notice,
                        // for each of the five codes.
                        m.loadFreshData(null);
                        m.onNewAttendanceCome(msg.what, Config.AttendanceReadyCommand != msg.what);
                    }
                    if(mActivity.get() != null && mActivity.get() instanceof HomeworkActivity) {
                        HomeworkActivity m = (HomeworkActivity)mActivity.get();
                        m.loadFreshData();
                        m.onNewHomeworkCome(msg.what, Config.HomeworkReadyCommand != msg.what);
                    }
                    if(mActivity.get() != null && mActivity.get() instanceof ExaminationActivity) {
                        ExaminationActivity m = (ExaminationActivity)mActivity.get();
                        m.loadFreshData();
                        m.onNewExaminationCome(msg.what, Config.ScoreReadyCommand != msg.what);
                    }
                    if(mActivity.get() != null && mActivity.get() instanceof InformationActivity) {
                        InformationActivity m = (InformationActivity)mActivity.get();
                        m.loadFreshData();
                        m.onNewInformationCome(msg.what, Config.InfoReadyCommand != msg.what);
                    }
                    // The contact screen always gets true, whichever of the five codes arrived.
                    if(mActivity.get() != null && mActivity.get() instanceof ContactActivity) {
                        ContactActivity m = (ContactActivity) mActivity.get();
                        m.onNewContactCome(msg.what, true);
                    }
                    if(mActivity.get() != null && mActivity.get() instanceof MainActivity) {
                        MainActivity m = (MainActivity)mActivity.get();
                        // The main screen gets only the code, with no flag.
                        m.onServiceCommand(msg.what);
                    }
                    // The other screens show no records: the notice goes on to the screens behind
                    // them, as the service posts it when no screen is bound.
                    if(!(mActivity.get() instanceof MainActivity || mActivity.get() instanceof InteractiveActivity
                            || mActivity.get() instanceof AttendanceActivity || mActivity.get() instanceof HomeworkActivity
                            || mActivity.get() instanceof ExaminationActivity || mActivity.get() instanceof InformationActivity
                            || mActivity.get() instanceof ContactActivity)) {
                        // Subscribers on the default EventBus receive a UINotifyType carrying the
                        // code and true.
                        EventBus.getDefault().post(new UINotifyType(msg.what, true));
                    }
                    break;
			default:
				break;
			}
			// Reached after every case except the early returns taken when a target screen has no
			// handler yet.
			super.handleMessage(msg);
        }
    }
	
	// variables
	private WeakReference<ActionBarActivity> container = null;
	/**
	 * Null until onServiceConnected, and set back to null in onServiceDisconnected. Every send
	 * method checks it first.
	 */
	private Messenger mService = null;
	/**
	 * Set true when the service connects and false when its process disconnects.
	 */
	boolean isBound = false;
	/**
	 * These three values are read only in onServiceConnected for a chat screen, so the setters
	 * must be called before connectService to take effect.
	 */
	private String mChatReceiver = null;
	private String  mReceiver = null;
	private String mSender =null;
	/**
	 * May be null, in which case no connect callback is made.
	 */
	private ServiceConnectListener listener = null;

	// Target we publish for clients to send messages to IncomingHandler.
	final Messenger mMessenger;
	// constructor
	public ServiceConnector(ActionBarActivity c, ServiceConnectListener listener) {
		// The weak reference lets the activity be collected while the service is still bound.
		// IncomingHandler shares this reference.
		container = new WeakReference<ActionBarActivity>(c);
		this.listener = listener;
		// Replies from the service arrive here, because every register and generic message carries
		// mMessenger as replyTo.
		mMessenger = new Messenger(new IncomingHandler(container));
	}

    public void setSender(String sender){
		mSender = sender;
	}
	public void setReceiver(String contact){
		mReceiver = contact;
	}
	public void setChatReceiver(String chatContact){
		mChatReceiver = chatContact;
	}
	
	/**
	 * startService keeps the service running after unbinding until it is stopped, and
	 * BIND_AUTO_CREATE creates it if needed. The binding completes later in mConnection, so
	 * requests made before then are dropped.
	 */
	public void connectService() {
		// connect service
		Intent intent = new Intent(container.get(), AxService.class);
		container.get().startService(intent);
		container.get().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Sends the unregister (UNREG_CLIENT) before unbinding so the service stops replying to our
	 * Messenger.
	 */
	public void disconnectService() {
		// unbind the service
		try {
			// The unregister message is sent only while a service Messenger is held. A
			// RemoteException is printed and unbinding still happens.
			if (mService != null) {
				Message msg = Message.obtain(null, Config.UNREG_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// An explicit unbind does not trigger onServiceDisconnected, so mService and isBound keep
		// their last values after this call.
		container.get().unbindService(mConnection);
	}
	
	//xmpp
	
	/**
	 * connect XMPP server
	 */
	public void ServiceXMPPConnect() {
		// Sends a bare command with no payload. Like every request method here, it is dropped when
		// not connected, and a RemoteException is only printed.
		if (mService != null) {
			try {
				Message msg = Message
						.obtain(null, Config.OF_TO_CONNECT);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * disconnect XMPP server
	 */
	public void ServiceXMPPDisconnect() {
		if (mService != null) {
			try {
				Message msg = Message
						.obtain(null, Config.OF_TO_DISCONNECT);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * login XMPP server
	 */
	public void ServiceXMPPLogin(String userName, String password) {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_LOGIN);
				// The account travels in msg.obj, not in a Bundle, unlike the chat requests below.
				Utils.XMPPAccount account = Utils.getInstance().createXMPPAccount(userName, password);
				msg.obj = account;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * logout XMPP server
	 */
	public void ServiceXMPPLogout() {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_LOGOUT);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * send XMPP message
	 */
	public void ServiceXMPPSend(ChatEntity entity) {
		if (mService != null) {
			try {
				
				// The service reads the entity from the "chatentity" key.
				Message msg = Message.obtain(null, Config.OF_TO_SEND);
				Bundle bundle = new Bundle();
				bundle.putSerializable("chatentity", entity);
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * send XMPP group chat message
	 */
	public void ServiceXMPPMUCSend(MUCChatEntity entity) {
		if (mService != null) {
		    try {
		    	
		    	// Group messages use the "mucchatentity" key and the OF_TO_MUC_SEND code, separate
		    	// from one-to-one sends.
		    	Message msg = Message.obtain(null, Config.OF_TO_MUC_SEND);
		    	Bundle bundle = new Bundle();
		    	bundle.putSerializable("mucchatentity", entity);
		    	msg.setData(bundle);
		    	mService.send(msg);
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * get contacts
	 */
	public void ServiceXMPPGetContacts() {
		if (mService != null) {
			try {
				Message msg = Message
						.obtain(null, Config.OF_TO_GET_CONTACTS);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * create XMPP chat
	 */
	public void ServiceXMPPCreateChat(String userName) {
		// A null user name drops the request without any notice to the caller.
		if (userName != null && mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_CREATE_CHAT);
				Bundle bundle =new Bundle();
				bundle.putString("chatcontact", userName);
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * create XMPP group chat
	 */
	public void ServiceXMPPCreateMUCChat() {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_CREATE_MUC_CHAT);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get XMPP chat
	 */
	public void ServiceXMPPGetChats(String sender, String receiver) {
		// Both names are required. If either is null, nothing is sent.
		if (sender != null && receiver != null && mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_GET_CHATS);
				Bundle bundle =new Bundle();
				bundle.putString("sender", sender);
				bundle.putString("receiver", receiver);
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void ServiceXMPPGetMoreHistoryChats(String sender, String receiver, int curLoadCount, int willLoadCount) {
		// Only sender and a zero willLoadCount block the request, and receiver may be null. For
		// example, curLoadCount 20 and willLoadCount 10 ask for a history page after the 20 chats
		// already shown, with those two numbers stored in the HistoryLoadEntity.
		if (sender != null && willLoadCount != 0 && mService !=null) {
			try {
				HistoryLoadEntity hisLoadEntity = new HistoryLoadEntity();
				hisLoadEntity.mSender = sender;
				hisLoadEntity.mReceiver = receiver;
				hisLoadEntity.mCurChatCount = curLoadCount;
				hisLoadEntity.mWillLoadCount = willLoadCount;
				
				Message msg = Message.obtain(null, Config.OF_TO_GET_MORE_HIS_CHATS);
				Bundle bundle =new Bundle();
				bundle.putSerializable("historyload", hisLoadEntity);
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * destroy XMPP chat
	 */
	public void ServiceXMPPDestroyChat() {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_DESTROY_CHAT);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * get count of all unread chats
	 */
	public void ServiceXMPPGetAllNoReadChatCount(String chatUser) {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, Config.OF_TO_GET_ALL_NOREAD_CHATS_COUNT);
				Bundle bundle = new Bundle();
				// chatUser is put under "imusername" even when it is null.
				bundle.putString("imusername", chatUser);
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void ServiceXMPPGetAllLatestChats(String contact) {
		if (mService != null) {
		    try {
		    	Message msg = Message.obtain(null, Config.OF_TO_GET_ALL_LATEST_CHATS);
		    	Bundle bundle = new Bundle();
		    	// Reuses the "chatcontact" key. The result returns as OF_RECV_GET_ALL_LATEST_CHATS
		    	// to InteractiveActivity.
		    	bundle.putString("chatcontact", contact);
		    	msg.setData(bundle);
		    	mService.send(msg);
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Stops the MQTT side of the service, with no payload.
	 */
	public void ServiceMQTTDisconnect(){
	    if (mService != null) {
	        try {
	            Message msg = Message.obtain(null, Config.MQTT_TO_DISCONNECT);
	            mService.send(msg);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	public void ServiceMQTTConnect(){
	    if (mService != null) {
	        try {
	            Message msg = Message.obtain(null, Config.MQTT_TO_CONNECT);
	            mService.send(msg);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }
	    }
	}

    /**
     * Sends any code with any object in obj, and sets replyTo so the service can answer through
     * IncomingHandler. Returns true only if the send succeeded. It returns false when not
     * connected or when a RemoteException is swallowed.
     */
    public boolean sendMessage(int what, Object message) {
        try {
            if (mService != null) {
                Message msg = Message.obtain(null,
                                             what);
                msg.replyTo = mMessenger;
                msg.obj = message;
                mService.send(msg);
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }
}
