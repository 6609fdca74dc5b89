/*
 * Reads the version code, version name and package name of the app hosting the current Unity
 * activity once, at construction, and serves them through getters; the Android ID is instead
 * looked up on each call.
 */
package com.calvotor.sgn.sgnfw.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class BundleVersion {
    private static String TAG = "Unity:BundleVersion";

    private int m_VersionCode;
    private String m_VersionName;
    private String m_PackageName;

    public BundleVersion() {

        // UnityPlayer.currentActivity must already be set, as it is used here without a null
        // check.
        final Activity activity = UnityPlayer.currentActivity;
        final PackageManager pm = activity.getPackageManager();

        PackageInfo info;
        // If the lookup fails, only the stack trace is printed and the fields keep their defaults,
        // so the getters return 0 or null.
        try {
            info = pm.getPackageInfo( activity.getPackageName(), PackageManager.GET_ACTIVITIES );
            m_VersionCode = info.versionCode;
            m_VersionName = info.versionName;
            m_PackageName = info.packageName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }

        DebugLog.d(TAG, "BundleVersion constructor end");
    }


    public int getVersionCode() {
        return m_VersionCode;
    }

    public String getVersionName() {
        return m_VersionName;
    }

    public String getPackageName() {
        return m_PackageName;
    }

    public String getAndroidID() {
        // Same requirement as the constructor: the current activity supplies the content resolver.
        final Activity activity = UnityPlayer.currentActivity;
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
