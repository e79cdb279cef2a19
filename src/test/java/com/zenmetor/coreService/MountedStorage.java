package com.zenmetor.coreService;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Part of the host: external storage is mounted, as on a phone, from before the application
 * starts (named in robolectric.properties), so the app keeps its files in the test's own folder.
 */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
