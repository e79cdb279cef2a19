/*
 * Holds the app's settings as one shared object: login name and password, IM and MQTT host lists,
 * version numbers, an MQTT connection string, the record retention choice and two flags.
 * getInstance builds it once and fills it with load from the parameter file path. Callers then
 * read and change fields through accessors and call save to write everything back as a JSON object
 * with the same keys load reads. Boolean flags are kept as "1"/"0" text so they pass through that
 * file unchanged. Of the instance methods, only the account-change bit methods are synchronized.
 */
package com.zenmetor.util;

import com.zenmetor.guardian.GuardianApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameter {
	/**
	 * Volatile so that a thread which sees a non-null reference in getInstance without locking
	 * also sees the fields load filled in before the object was published.
	 */
	private static volatile Parameter instance = null;
    private String userName = "";		// 用户名
    private String password = "";		// 密码
    private String currentRecvName = "";// 当前接收方
    private String currentRecvServiceName = "";// 当前接收方的服务名
    private ArrayList<String> mqttHosts = null;
    private ArrayList<String> imHosts = null;
    private float version = 1.1f;
    private float updateVersion = 1.1f;
    /**
     * Stored as "1" or "0" text. setIsUpdateDeny writes it, and getIsUpdateDeny is true only for
     * exactly "1", so any other text loaded from the file reads as false.
     */
    private String isUpdateDeny = "0";
    
    /**
     * 帐号信息改变标志
     */
    private int AccountChangeFlag = 0;
    
    private String isDownloadAttendanceImage = "1";
    private GuardianApplication application = null;
    private String mqttConn = ""; // 格式: 0:1
    private int RecordSaveInternalID = 1;// 默认就用7天
    
    private String mVersionChangeLog = "";
    
    private Parameter(){
        mqttHosts = new ArrayList<String>();
        imHosts = new ArrayList<String>();
    }
    
    public void setIsUpdateDeny(boolean isDeny) {
    	isUpdateDeny = isDeny?"1":"0";
    }
    public boolean getIsUpdateDeny() {
    	return isUpdateDeny.equals("1");
    }
    
    public void setVersionChangeLog(String versionChangeLog) {
    	mVersionChangeLog = versionChangeLog;
    }
    public String getVersionChangeLog() {
    	return mVersionChangeLog;
    }
    
    public void setRecordSaveInternalID(int recordSaveInternalID) {
    	RecordSaveInternalID = recordSaveInternalID;
    }
    
    public int getRecordSaveInternalID() {
    	return RecordSaveInternalID;
    }
    
    /**
     * Maps the stored ID to days: 1→7, 2→14, 3→30, 4→90, 5→180. Any other ID returns -1, so callers
     * must treat a negative result as unknown.
     */
    public int getRecordSaveInternalToDays() {
    	int retDays= -1;
    	switch(RecordSaveInternalID) {
    	case Config.IDRecordInternalOneWeek:
    		retDays = 7;
    		break;
    	case Config.IDRecordInternalTwoWeek:
    		retDays = 14;
    		break;
    	case Config.IDRecordInternalOneMouth:
    		retDays = 30;
    		break;
    	case Config.IDRecordInternalThreeMouth:
    		retDays = 90;
    		break;
    	case Config.IDRecordInternalSixMouth:
    		retDays = 180;
    		break;
    	}
    	return retDays;
    }
    
    /**
     * Accepts the string only if it contains a colon; otherwise the stored value stays as it was
     * and false is returned. The parts around the colon are not checked, so "a:b" is stored.
     */
    public boolean setMqttConn(String tmpMqttConn) {
    	boolean ret = false;
    	
    	if(-1 != tmpMqttConn.indexOf(":")) {
    		mqttConn = tmpMqttConn;
    		ret = true;
    	}
    	
    	return ret;
    }
    
    public String getMqttConn() {
    	return mqttConn;
    }
    
    /**
     * Reads the part before the first colon as an integer, so "2:5" gives 2, and a string without
     * a colon gives -1. A non-numeric part throws NumberFormatException. It parses the argument,
     * not the stored field.
     */
    public int getMqttConnIndex(String tmpMqttConn) {
    	int retIndex = -1;
    	
    	if(-1 != tmpMqttConn.indexOf(":")) {
    		retIndex = Integer.valueOf(tmpMqttConn.split(":")[0]);
    	}
    	
    	return retIndex;
    }    
    
    /**
     * Parses the same way as getMqttConnIndex but takes the part after the colon, so "2:5" gives
     * 5; without a colon it returns -1.
     */
    public int getMqttConnRetry(String tmpMqttConn) {
    	int retIndex = -1;
    	
    	if(-1 != tmpMqttConn.indexOf(":")) {
    		retIndex = Integer.valueOf(tmpMqttConn.split(":")[1]);
    	}
    	
    	return retIndex;
    }
    
    public void setMyApplication(GuardianApplication app) {
    	application = app;
    }
    
    public GuardianApplication getMyApplication() {
    	return application;
    }
    
    /**
     * Treats the flag as a bit set and returns true if any bit of changeFlag is already set. After
     * MyAccountChange(1) and MyAccountChange(4) the flag is 5, so a test with 4 gives true and a
     * test with 2 gives false.
     */
    public synchronized boolean isMineAccountChanged(int changeFlag) {
    	if((AccountChangeFlag & changeFlag) != 0) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * ORs the bits in, so earlier bits are kept and setting the same bit again changes nothing.
     */
    public synchronized void MyAccountChange(int changeFlag) {
    	AccountChangeFlag |= changeFlag;
    }
    
    /**
     * Clears every bit at once, so isMineAccountChanged returns false for any argument until bits
     * are set again.
     */
    public synchronized void AllAccountChange() {
    	AccountChangeFlag = 0;
    }
    
    public void setCurrentRecvName(String curRecvName) {
    	currentRecvName = curRecvName;
    }
    
    public String getCurrentRecvName() {
    	return currentRecvName;
    }
    
    public void setCurrentRecvServiceName(String curRecvServiceName) {
    	currentRecvServiceName = curRecvServiceName;
    }
    
    public void setIsDownloadAttendanceImage(boolean isDownloadImage) {
    	isDownloadAttendanceImage = isDownloadImage?"1":"0";    	
    }
    
    public String getCurrentRecvServiceName() {
    	return currentRecvServiceName;
    }
    
    /**
     * Synchronized, and checks null again, so only one instance is built and loaded even if
     * several threads pass the unsynchronized check in getInstance together; it is published only
     * once loaded.
     */
    private synchronized static void createInstance(){
        if(null==Parameter.instance){
            Parameter param = new Parameter();
            param.load(DiskUtil.getParameterFilePath());
            Parameter.instance = param;
        }
    }
	
    /**
     * The unlocked null check lets calls after creation skip the lock; only calls made before the
     * instance exists go through createInstance.
     */
    public static Parameter getInstance() {
    	if(null == Parameter.instance){
            Parameter.createInstance();
        }
        return Parameter.instance;        
    }
    
    /**
     * Returns the live list, not a copy, so changes the caller makes show up in what save writes.
     */
    public ArrayList<String> getMqttHosts() {
        return this.mqttHosts;
    }
    
    public ArrayList<String> getImHosts() {
        return this.imHosts;
    }
    
    public String getUserName() {
        return this.userName;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public void setVersion(float v) {
        this.version = v;
    }
    
    public float getVersion() {
        return this.version;
    }
    
    public void setUpdateVersion(float v) {
        this.updateVersion = v;
    }
    
    public float getUpdateVersion() {
        return this.updateVersion;
    }
    
    /**
     * True only for exactly "1". The field starts as "1", and load resets it to "1" when the key
     * is absent.
     */
    public boolean getIsDownloadAttendanceImage() {
    	return "1".equals(this.isDownloadAttendanceImage)?true:false;
    }
    
    /**
     * Does nothing if the file content is null, so current values stay. UserName, Password,
     * ImHosts and MqttHosts are required: if one is missing, a JSONException is thrown and only
     * printed, the fields read before it keep their new values, and the rest keep their old ones.
     * The remaining keys are optional and are applied only when present.
     */
    public void load(String path) {
        String content = DiskUtil.getContentFromFile(path);
        if (content != null) {
            try {
                JSONObject param = new JSONObject(content);
                this.userName = param.getString("UserName");
                this.password = param.getString("Password");
                
                // ImHosts
                this.imHosts.clear();
                // The field list was cleared just above, so a second load replaces the hosts
                // instead of appending to them. The local JSONArray shadows the field's name, so
                // this.imHosts is the list being filled.
                JSONArray imHosts = param.getJSONArray("ImHosts");
                for (int i = 0; i < imHosts.length(); i++) {               	
                	 this.imHosts.add(imHosts.getString(i));
                }
                
                if(imHosts.length() <= 0){
                	imHosts.put("127.0.0.1");
                }
                
                // MqttHosts
                this.mqttHosts.clear();
                JSONArray mqttHosts = param.getJSONArray("MqttHosts");
                for (int i = 0; i < mqttHosts.length(); i++) {                	
                	 this.mqttHosts.add(mqttHosts.getString(i));
                }
                if(mqttHosts.length() <= 0){
                	mqttHosts.put("127.0.0.1");
                }
                
                // Version and UpdateVersion are saved as text. A value that doesn't parse as a
                // float throws NumberFormatException, which the JSONException handler does not
                // catch.
                if(param.has("Version"))
                	this.version = Float.parseFloat(param.getString("Version"));
                
                if(param.has("UpdateVersion"))
                	this.updateVersion = Float.parseFloat(param.getString("UpdateVersion"));
                
                if(param.has("MqttConn"))
                	this.mqttConn = param.getString("MqttConn");
                
                if(param.has("IsDownloadImage"))
                	this.isDownloadAttendanceImage = param.getString("IsDownloadImage");
                else
                	this.isDownloadAttendanceImage = "1";
                
                // Not checked against the known IDs, so a stored 9 makes
                // getRecordSaveInternalToDays give -1.
                if(param.has("recordSaveInternal"))
                	this.RecordSaveInternalID = Integer.valueOf(param.getString("recordSaveInternal"));
                
                if(param.has("IsUpdateDeny"))
                	this.isUpdateDeny = param.getString("IsUpdateDeny");
                
            } catch (JSONException e) {
                   e.printStackTrace();
            }
        }	
    }
    
    public void setUserName(String name) {
    	this.userName = name;
    }
    
    public void setPassword(String password) {
    	this.password = password;
    }
    
    public void setMqttHosts(ArrayList<String> list) {
    	this.mqttHosts = list;
    }
    
    public void setImHosts(ArrayList<String> list) {
    	this.imHosts = list;
    }
    
    /**
     * Writes every field as a JSON string value, with numbers converted by String.valueOf, so the
     * getString calls in load read them back. Returns false after printing the stack trace if
     * building the JSON or writing fails, and true otherwise.
     */
    public boolean save(String path) {
        JSONArray ImHosts = new JSONArray();
        for(String host : this.imHosts){
            ImHosts.put(host);
        }
        
        JSONArray MqttHosts = new JSONArray();
        for(String host : this.mqttHosts){
            MqttHosts.put(host);
        }
        
        JSONObject param = new JSONObject();
        try {
            param.put("UserName", this.userName);
            param.put("Password", this.password);
            
            // ims
            JSONArray imhosts = new JSONArray();
            for(String h : this.imHosts){
                imhosts.put(h);
            }
            // mqttServices
            JSONArray mqtthosts = new JSONArray();
            for(String h : this.mqttHosts){
                mqtthosts.put(h);
            }
            param.put("ImHosts", imhosts);
            param.put("MqttHosts", mqtthosts);
            // Written as text, so 1.1f becomes "1.1", which matches the Float.parseFloat in load.
            param.put("Version", String.valueOf(this.version));
            param.put("UpdateVersion", String.valueOf(this.updateVersion));
            param.put("MqttConn", this.mqttConn);
            param.put("IsDownloadImage", this.isDownloadAttendanceImage);
            param.put("recordSaveInternal", String.valueOf(this.RecordSaveInternalID));
            param.put("IsUpdateDeny", this.isUpdateDeny);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        String content = param.toString();
        File fParam = new File(path);
        try {
            if(!fParam.exists()){
                fParam.createNewFile();
            }
            // Opened with append set to false, so an existing file is overwritten instead of
            // extended.
            FileWriter fileWriter = new FileWriter(fParam, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            try{
                bufferedWriter.write(content);
            }finally{
                // Closed in finally so the file is released even when write throws. Closing the
                // BufferedWriter also flushes the content and closes the FileWriter under it.
                bufferedWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
