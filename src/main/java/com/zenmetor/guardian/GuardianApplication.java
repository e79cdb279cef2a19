/*
 * Application object for the process. Its constructor fills the shared contact group set with the
 * letters A through Z before any component starts. onCreate installs the crash handler, opens the
 * database helper for the configured database name and registers the application with the
 * Parameter singleton so other code can reach it. It also keeps an in-memory authentication flag.
 */
package com.zenmetor.guardian;

import android.app.Application;
import android.util.Log;

import com.zenmetor.util.Config;
import com.zenmetor.util.DiskUtil;
import com.zenmetor.util.Parameter;
import com.zenmetor.util.exceptionhandler.MyCrashHandler;

public class GuardianApplication extends Application {

    private MyCrashHandler mCrashHandler = new MyCrashHandler();

    /**
     * Starts false and changes only through setAppIsAuth; it is not persisted, so a new process
     * starts unauthenticated again.
     */
    private boolean appIsAuth;

    /**
     * Runs once per process as the application object is constructed, before onCreate and before
     * any activity.
     */
    public GuardianApplication(){
        Config.CONTACT_GROUP_SET.add("A");
        Config.CONTACT_GROUP_SET.add("B");
        Config.CONTACT_GROUP_SET.add("C");
        Config.CONTACT_GROUP_SET.add("D");
        Config.CONTACT_GROUP_SET.add("E");
        Config.CONTACT_GROUP_SET.add("F");
        Config.CONTACT_GROUP_SET.add("G");
        Config.CONTACT_GROUP_SET.add("H");
        Config.CONTACT_GROUP_SET.add("I");
        Config.CONTACT_GROUP_SET.add("J");
        Config.CONTACT_GROUP_SET.add("K");
        Config.CONTACT_GROUP_SET.add("L");
        Config.CONTACT_GROUP_SET.add("M");
        Config.CONTACT_GROUP_SET.add("N");
        Config.CONTACT_GROUP_SET.add("O");
        Config.CONTACT_GROUP_SET.add("P");
        Config.CONTACT_GROUP_SET.add("Q");
        Config.CONTACT_GROUP_SET.add("R");
        Config.CONTACT_GROUP_SET.add("S");
        Config.CONTACT_GROUP_SET.add("T");
        Config.CONTACT_GROUP_SET.add("U");
        Config.CONTACT_GROUP_SET.add("V");
        Config.CONTACT_GROUP_SET.add("W");
        Config.CONTACT_GROUP_SET.add("X");
        Config.CONTACT_GROUP_SET.add("Y");
        Config.CONTACT_GROUP_SET.add("Z");
        Log.i("GuardianApplication","++++++++" + "start" + "++++++++");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        mCrashHandler.init(this);
        DiskUtil.getDatabaseHelper(this, Config.DatabaseName);
        Parameter.getInstance().setMyApplication(this);
    }

    public void setAppIsAuth(boolean flag){
        this.appIsAuth = flag;
    }

    public boolean getAppIsAuth(){
        return appIsAuth;
    }

}
