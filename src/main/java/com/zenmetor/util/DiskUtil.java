/*
 * Static helpers for storage paths, file reading and SharedPreferences settings, plus one
 * process-wide DatabaseHelper that is created on the first call that supplies a context and a
 * database name. Path helpers chain together: getStoragePath chooses the root,
 * getProjectFolderPath creates the app folder beneath it on demand, and the image, parameter and
 * profile paths build on that, so calling any of them may create directories. Update, wizard and
 * IM settings are stored as key pairs in the "version" and "params" preference files.
 */
package com.zenmetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 磁盘工具，包括创建文件夹、检查文件夹、读取文件等.
 */
public class DiskUtil {
	
    private static final Object	mSync = new Object();
	/**
	 * Stays null until the two-argument getDatabaseHelper runs.
	 */
	private static DatabaseHelper mDatabaseHelper = null;

	/**
	 * Context and dbname matter only on the first call; later calls return that same helper even
	 * when they name another database.
	 */
	public static DatabaseHelper getDatabaseHelper(Context context, String dbname){
		synchronized(mSync){
			if(mDatabaseHelper == null){
				mDatabaseHelper = new DatabaseHelper(context, dbname);
			}
			
			return mDatabaseHelper;
		}
	}
	
	/**
	 * Returns the helper stored by the two-argument overload, or null if that overload has not run
	 * yet.
	 */
	public static synchronized DatabaseHelper getDatabaseHelper(){
		return mDatabaseHelper;
	}
    /**
     * 获得存储根路径：外部存储可读写时为外部存储路径，否则为数据目录路径
     * @return
     */
    public static String getStoragePath(){
        boolean mExternalStorageAvaliable = false;
        boolean mExternalStorageWriteable = false;
        
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){  
            //存储卡可用读写  
            mExternalStorageAvaliable = mExternalStorageWriteable = true;  
        }else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){  
            //只可读  
            mExternalStorageAvaliable = true;  
            mExternalStorageWriteable = false;  
        }else{  
            //其他状态也不可用  
            mExternalStorageAvaliable = mExternalStorageWriteable = false;  
        }
        
        // Both flags must be true, so a read-only card falls back to the data directory just as an
        // unmounted one does; neither returned path ends with '/', which is why callers pass
        // folders that start with '/'.
        if(mExternalStorageAvaliable && mExternalStorageWriteable){
            String ret = Environment.getExternalStorageDirectory().getPath();
            return ret;
        }
        else{
            String ret = Environment.getDataDirectory().getPath();
            return ret;
        }
    }
    
    /**
     * 项目的文件夹是否存在
     * @param projectFolder 如/safeshool/
     * @return
     */
    public static boolean isProjectFolderExist(String projectFolder){
        String path = getStoragePath() + projectFolder;
        File f = new File(path);
        return f.exists();
    }
    
    /**
     * @return 项目图片文件夹路径，如果不存在则创建，最后会通过"/"结尾
     *         即项目文件夹路径 + "images/" + 年 + 月(从0开始) + "/"，该值由系统时间决定.
     */
    public static String getCurrentImageFolderPath(){
        // Calendar.MONTH is zero-based and not padded, so index 2 gives images/<year>2 and index
        // 11 gives images/<year>11.
        String imageFolder = "images/" + Calendar.getInstance().get(Calendar.YEAR) + 
                String.valueOf(Calendar.getInstance().get(Calendar.MONTH));
        // getProjectFolderPath has already created the project folder, so mkdirs below only adds
        // the images and month levels.
        String imageFolderPath = DiskUtil.getProjectFolderPath() + imageFolder;
        File f = new File(imageFolderPath);
        if(!f.exists()){
            f.mkdirs();
        }
        
        return imageFolderPath + "/";
    }
    
    /**
     * @return 项目文件夹路径，如果不存在则创建，最后会通过"/"结尾
     *         即getStoragePath() + "/safeshool/"
     */
    public static String getProjectFolderPath(){
        // The result of createProjectFolder is not checked, so the path is returned whether or not
        // the folder now exists.
        if(!isProjectFolderExist("/safeshool/"))
        {
            createProjectFolder("/safeshool/");
        }
        return getStoragePath() + "/safeshool/";
    }
    
    /**
     * 创建项目文件夹
     * @param projecFolder 项目文件夹路径
     * @return true项目文件夹已经存在或创建成功
     */
    public static boolean createProjectFolder(String projecFolder){
        String path = getStoragePath() + projecFolder;
        File f = new File(path);
        // mkdirs also creates missing parent directories and returns false on failure, so true
        // means the folder exists now or existed already.
        if(!f.exists()) {
        	return f.mkdirs();
        }else {
        	return true;
        }
    }
    
    /**
     * 根据当前时间生成文件名
     * @param suffix
     * @return "yyyyMMddHHmmss" + suffix
     */
    public static String getDateTimeFileName(String suffix){
    	// With one-second resolution, two calls in the same second give the same name; suffix is
    	// appended as given, so ".jpg" yields yyyyMMddHHmmss.jpg.
    	SimpleDateFormat spf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    	String name = spf.format(new Date());
    	return name + suffix;
    }
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * read the wizard show param from share preference
     * @param context the application context interface
     * @return true show wizard
     */
    public static boolean wizardShowed(Context context){
    	// Reads the flag that setWizardShow writes to the same "params" file; false until it has
    	// been written.
    	SharedPreferences params = context.getSharedPreferences("params", Context.MODE_PRIVATE);
    	return params.getBoolean("wizard", false);
    }
    
    public static void writeRemoteVersion(Context context, float ver, String apkpath){
    	// commit writes synchronously, so getRemoteVersion and getApkPath see both values once
    	// this returns; unset, they give 0 and "".
    	SharedPreferences params = context.getSharedPreferences("version", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = params.edit();
    	editor.putFloat("remotever", ver);
    	editor.putString("apkpath", apkpath);
    	editor.commit();
    }
    
    public static float getRemoteVersion(Context context){
    	SharedPreferences params = context.getSharedPreferences("version", Context.MODE_PRIVATE);
    	return params.getFloat("remotever", 0);
    }
    
    public static String getApkPath(Context context){
    	SharedPreferences params = context.getSharedPreferences("version", Context.MODE_PRIVATE);
    	return params.getString("apkpath", "");
    }
    
    /**
     * write the wizard show param to share preference
     * @param context the application context interface
     * @param showWizard true show wizard
     */
    public static void setWizardShow(Context context, boolean showWizard){
    	SharedPreferences params = context.getSharedPreferences("params", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = params.edit();
    	editor.putBoolean("wizard", showWizard);
    	editor.commit();
    }
    
    /**
     * set im server info
     * @param context
     * @param host
     * @param port
     */
    public static void setIMPeer(Context context, String host, int port){
    	// With a null context nothing is stored and no exception is thrown.
    	if(context != null){
    		SharedPreferences params = context.getSharedPreferences("params", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = params.edit();
	    	editor.putString("imserverhost", host);
	    	editor.putInt("imserverport", port);
	    	editor.commit();
    	}
    }
    
    public static String getIMServerHost(Context context){
    	if(context == null){
    		// Null comes only from a null context, while an unset host gives "", so callers can
    		// tell the two cases apart.
    		return null;
    	}
    	
    	SharedPreferences params = context.getSharedPreferences("params", Context.MODE_PRIVATE);
    	return params.getString("imserverhost", "");
    }
    
    public static int getIMServerPort(Context context){
    	if(context == null){
    		// 0 covers both a null context and a port that was never set.
    		return 0;
    	}
    	SharedPreferences params = context.getSharedPreferences("params", Context.MODE_PRIVATE);
    	return params.getInt("imserverport", 0);
    }
    
    /**
     * set im login information
     * @param context
     * @param username
     * @param password
     */
    public static void setIMAccount(Context context, String username, String password){
    	if(context != null){
    		SharedPreferences params = context.getSharedPreferences("params", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = params.edit();
    		editor.putString("imusername", username);
    		editor.putString("impassword", password);
    		editor.commit();
    	}
    }
    
    /**
     * get the content from file
     * @param path
     * @return
     */
	public static String getContentFromFile(String path){
		// readLine drops line terminators and lines are joined with nothing between them, so a
		// file holding "a" and "b" on two lines yields "ab".
		File f = new File(path);
		String content = null;
    	// Gives null when the file is missing or an IOException occurs, and "" for an empty file;
    	// InputStreamReader here decodes with the platform default charset.
    	if(f.exists()){
    		try{
		    	FileInputStream fin = new FileInputStream(path);
		    	DataInputStream in = new DataInputStream(fin);
		    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    	StringBuilder sb = new StringBuilder();
		    	try{
		    		String strLine;
		    		while((strLine = br.readLine()) != null){
		    			sb.append(strLine);
		    		}
		    		
		    		content = sb.toString();
		    	}finally{
		    		// Closing the DataInputStream also closes the FileInputStream beneath it.
		    		in.close();
		    	}
			}catch(IOException e){
				e.printStackTrace();
			}
    	}
    	
    	return content;
	}
	
	public static String getParameterFilePath(){
		// Going through getProjectFolderPath may create the project folder, but the JSON file
		// itself is not created here.
		return DiskUtil.getProjectFolderPath() + "param.json";
	}
	
	public static String getProfileFilePath(){
		return DiskUtil.getProjectFolderPath() + "profile.json";
	}
}
