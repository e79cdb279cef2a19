package com.zenmetor.guardian;

import android.os.Message;

/**
 * Carries a string and an object. createMessage puts both into a new MyTransData inside a new
 * Message whose what is the given id, so later changes to these fields don't reach that Message.
 */
class MyTransData {

	public String TransStr;
	public Object TransObj;
	
	public void setTransMsg(String msg){
		TransStr = msg;
	}
	
	public void setTransObj(Object obj){
		TransObj = obj;
	}
	
	public String getTransMsg(){
		return TransStr;
	}
	
	public Object getTransObj(){
		return TransObj;
	}
	
	public Message createMessage(int classid){
		Message msg = new Message();
		msg.what = classid;
		msg.obj = new MyTransData();
		((MyTransData)msg.obj).setTransMsg(TransStr);
		((MyTransData)msg.obj).setTransObj(TransObj);
		
		return msg;
	}

}
