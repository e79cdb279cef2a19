/*
 * Caches the logged-in user's profile: name, school, grade and class, contacts keyed by phone, and
 * a list of student records, each contact and record being a map of string fields. The getters for
 * name, school, contacts and the student list reload from the profile file whenever their value is
 * empty. Because load clears everything first, a reload triggered by one empty field also drops
 * any contacts or records added in memory and not yet saved. save writes the same keys that load
 * reads.
 */
package com.zenmetor.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    /**
     * Set once by the synchronized createProfile, which checks null again so that two racing first
     * calls still build a single instance. No file is read at creation.
     */
    private static Profile instance = null;
    private String name = "";
    private String school = "";
    private String grade = "";
    private String _class = "";
    
    /**
     * The key is each contact's "phone" value when read by load, or the id passed to addContact.
     */
    private HashMap<String, HashMap<String, String>> contacts = new HashMap<String, HashMap<String, String>>();
    private List<HashMap<String, String>> studentsInfo =  new ArrayList<HashMap<String, String>>();
    
    private Profile(){
    	
    }
    
    private synchronized static void createProfile(){
        if(instance == null){
            instance = new Profile();
        }
    }
    
    public static Profile getInstance() {
        if (instance == null) {
            createProfile();
        }
        return instance;
    }
    
    public void clear() {
        this.studentsInfo.clear();
        this.contacts.clear();
        this.name = "";
        this.school = "";
        this.grade = "";
        this._class = "";
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setSchool(String school) {
        this.school = school;
    }
    
    /**
     * An empty name triggers load, which clears and rereads everything. If the file's Name is also
     * empty, every call rereads the file.
     */
    public String getName() {
        if (this.name.length() == 0) {
            load(DiskUtil.getProfileFilePath());
        }
        return this.name;
    }
    
    public String getSchool() {
        if (this.school.length() == 0) {
            load(DiskUtil.getProfileFilePath());
        }
        return this.school;
    }
    
    /**
     * Returns null for an unknown id. The map returned is the stored one, so changes to it change
     * the profile.
     */
    public HashMap<String, String> getContact(String id) {
        return this.contacts.containsKey(id) ? this.contacts.get(id) : null;
    }
    
    public int getContactCount() {
        return this.contacts.size();
    }
    
    public List<HashMap<String, String>> getStudentsInfo() {
	    if (this.studentsInfo.size() == 0) {
	        load(DiskUtil.getProfileFilePath());
	    }
	    return this.studentsInfo;
	}
    
    /**
     * Builds a new list of the stored maps in HashMap order, not insertion order. The list is new,
     * but the maps in it are shared with the profile.
     */
    public ArrayList<HashMap<String, String>> getContacts() {
        if (this.contacts.size() == 0) {
            load(DiskUtil.getProfileFilePath());
        }
        
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Iterator<Map.Entry<String, HashMap<String, String>>> it = this.contacts.entrySet().iterator();                
        while(it.hasNext()){
            Map.Entry<String, HashMap<String, String>> e = it.next();
            list.add(e.getValue());
        }
        return list;
    }
    
    public void addContact(String id, HashMap<String, String> v) {
        this.contacts.put(id, v);
    }
    
    public void addStudentInfo(HashMap<String, String> stuInfo) {
        this.studentsInfo.add(stuInfo);
    }
    
    /**
     * Clears first, so a failed parse leaves an empty profile instead of old data. Name, School,
     * Grade, Class, Contacts and StudentsInfo are all required: a missing key throws a
     * JSONException, which is only printed, and whatever was read before it stays. Every field
     * value is read with getString.
     */
    public void load(String path) {
        this.clear();
        
        String content = DiskUtil.getContentFromFile(path);
        try {            
        	JSONObject profile = new JSONObject(content);
            this.name = profile.getString("Name");
            this.school = profile.getString("School");
            this.grade = profile.getString("Grade");
            this._class = profile.getString("Class");
            JSONArray cs = profile.getJSONArray("Contacts");
            for (int i = 0; i < cs.length(); i++) {
	            JSONObject obj = cs.getJSONObject(i);
	            HashMap<String, String> item = new HashMap<String, String>();
	            Iterator<String> k = obj.keys();
	            while (k.hasNext()) {
		            String key = k.next();
		            item.put(key, obj.getString(key));
	            }
            
	            // A later contact with the same phone replaces the earlier one. A contact without
	            // a phone key throws here, which stops the rest of the load.
	            this.contacts.put(obj.getString("phone"), item);
            }
            
            JSONArray studentsInfoObj = profile.getJSONArray("StudentsInfo");
            for (int i = 0; i < studentsInfoObj.length(); i++) {
            	JSONObject obj = studentsInfoObj.getJSONObject(i);
            	HashMap<String, String> item = new HashMap<String, String>();

            	Iterator<String> k = obj.keys();
            	while(k.hasNext()) {
            		String key = k.next();
            		item.put(key, obj.getString(key));
            	}
            	
            	this.studentsInfo.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "" for an unknown id, but null for a known contact that has no student entry.
     */
    public String getStudentName(String id) {
        return this.contacts.containsKey(id)? this.contacts.get(id).get("student"):"";
    }
    
    public String getGuardianName(String id) {
        return this.contacts.containsKey(id)? this.contacts.get(id).get("guardian"):"";
    }
    
    /**
     * Contacts are written as a plain array without their map keys, so load rebuilds each key from
     * the contact's own phone entry. Returns false after printing the error if building the JSON
     * or writing fails. The file is created if absent and otherwise overwritten.
     */
    public boolean save(String path){
        JSONObject profile = new JSONObject();
        try {
            profile.put("Name", this.name);
            profile.put("School", this.school);
            profile.put("Grade", this.grade);
            profile.put("Class", this._class);
            JSONArray contacts = new JSONArray();

            Iterator<Map.Entry<String, HashMap<String, String>>> it = this.contacts.entrySet().iterator();                
            while(it.hasNext()){
                Map.Entry<String, HashMap<String, String>> el = it.next();
                JSONObject item = new JSONObject();
                HashMap<String, String> c = el.getValue();
                
                for(Iterator<Map.Entry<String, String>> i = c.entrySet().iterator(); i.hasNext(); ){
                    Map.Entry<String, String> e = i.next();
                    item.put(e.getKey(), e.getValue());
                }                
                contacts.put(item);
            }
            profile.put("Contacts", contacts);
            
            JSONArray studentsInfoObj = new JSONArray();            
            Iterator<HashMap<String, String>> it2 = this.studentsInfo.iterator();
            while(it2.hasNext()) {
            	HashMap<String, String> studentInfo = it2.next();
            	
            	JSONObject item = new JSONObject();
            	Iterator<Map.Entry<String, String>> i = studentInfo.entrySet().iterator();
            	while(i.hasNext()) {
            		Map.Entry<String, String> e = i.next();
                    item.put(e.getKey(), e.getValue());
            	}
            	
            	studentsInfoObj.put(item);
            }
            profile.put("StudentsInfo", studentsInfoObj);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        
        String content = profile.toString();
        File fProfile = new File(path);
        try {
            if(!fProfile.exists()){
                fProfile.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(fProfile, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            try{
                bufferedWriter.write(content);
            }finally{
                // Closing in finally releases the file even if write throws, and it flushes the
                // buffered content.
                bufferedWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
