/*
 * Two Robolectric tests, both on a freshly set-up activity. The first, with
 * UnityPlayer.currentActivity set to that activity, checks that BundleVersion reports the
 * manifest's version code, version name and package, and that it reads the Android ID setting
 * afresh on each call. The second checks that the manifest both declares the C2D_MESSAGE
 * permission with signature protection and requests it.
 */
package com.calvotor.sgn.sgnfw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.provider.Settings;

import com.calvotor.d2megaten.Manifest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BundleVersionTest {
    @Test
    public void readsTheManifestsVersionAndTheDevicesAndroidId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        BundleVersion version = new BundleVersion();

        assertEquals(1, version.getVersionCode());
        assertEquals("1.0.0", version.getVersionName());
        assertEquals("com.calvotor.d2megaten", version.getPackageName());

        // Two different values are each written and read back at once, so a value cached at
        // construction or at the first call would fail the second assertion.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", version.getAndroidID());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        assertEquals("0000000000000001", version.getAndroidID());
    }

    @Test
    public void theManifestDeclaresAndUsesTheC2dMessagePermission() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS);

        // Takes the first declared permission, so C2D_MESSAGE must be listed first; with no
        // declared permissions this line fails.
        PermissionInfo declared = info.permissions[0];
        assertEquals(Manifest.permission.C2D_MESSAGE, declared.name);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, declared.getProtection());
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }
}
