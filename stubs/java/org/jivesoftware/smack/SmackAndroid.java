/*
 * Stand-in for org.jivesoftware.smack.SmackAndroid, the Android start-up class of an old Smack
 * build that no registry serves (Smack 4.0.7 itself is served and used). init runs Smack's own
 * initialisation once; host names are resolved by the platform, so nothing Android-specific is
 * left to set up.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private SmackAndroid() {
    }

    public static SmackAndroid init(Context context) {
        SmackConfiguration.getVersion();
        return new SmackAndroid();
    }
}
