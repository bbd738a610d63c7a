/*
 * Checks MainActivity's static helpers for the Qt side: permission requests and their results,
 * finding apps by URL scheme, opening the app store, screen size and density, folder creation on
 * external storage, and the keep-screen-on flag. Each test starts from a freshly launched
 * activity, because the static helpers act on the running activity. Where a test changes the
 * device state (granted permissions, installed viewers, screen qualifiers), it does so through
 * Robolectric shadows before calling the helper.
 */
package com.ralvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest
{
    /**
     * The order matters, since assertArrayEquals compares the requested permissions position by
     * position.
     */
    private static final String[] ALL_PERMS = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN };

    private MainActivity activity;

    @Before
    public void launch()
    {
        activity = MainActivityLaunchTest.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void permissionsAreRequestedUntilGranted()
    {
        // Nothing is granted at the start, so the check returns false and asks for all permissions
        // under code 0xBEEF; the Bluetooth check asks only for fine location, under 0x539.
        assertFalse(MainActivity.checkAllPermissionsStatic());
        PermissionsRequest all = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0xBEEF, all.requestCode);
        assertArrayEquals(ALL_PERMS, all.requestedPermissions);
        assertFalse(MainActivity.checkBluetoothStatic());
        PermissionsRequest bluetooth = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0x539, bluetooth.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, bluetooth.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(ALL_PERMS);
        assertTrue(MainActivity.checkAllPermissionsStatic());
        assertTrue(MainActivity.checkBluetoothStatic());
        // Once everything is granted, neither check asks again: the last request is still the
        // Bluetooth one.
        assertSame(bluetooth, shadowOf(activity).getLastRequestedPermission());
    }

    private List<String> resultLogs(int requestCode)
    {
        ShadowLog.clear();
        // Called directly with empty arrays, so any message must come from the permissions granted
        // at that moment, not from the result arrays.
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LUI"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void permissionResultsAreToldApartByRequestCode()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With only fine location granted, code 0xBEEF reports a denial and 0x539 reports a grant;
        // an unknown code such as 7 logs nothing under "LUI".
        assertEquals(List.of("Access to all permissions is denied"), resultLogs(0xBEEF));
        assertEquals(List.of("Access to bluetooth is granted"), resultLogs(0x539));
        assertEquals(List.of(), resultLogs(7));
    }

    private void installViewer(String packageName, String scheme) throws PackageManager.NameNotFoundException
    {
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Registers an activity with a VIEW filter for the scheme, so URLs with that scheme
        // resolve to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void installedAppsAreFoundByUrl() throws Exception
    {
        installViewer("com.lely.horizon", "lelyhorizon");
        assertTrue(MainActivity.isApplicationInstalled("lelyhorizon://farm"));
        assertFalse(MainActivity.isApplicationInstalled("lelyt4c://farm"));
    }

    @Test
    public void storeOpensInStoreAppElseOnWeb() throws Exception
    {
        // Makes startActivity throw when no activity resolves the intent; with only an http viewer
        // installed, the store page is opened as a web URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        installViewer("com.android.browser", "http");
        MainActivity.openApplicationStore("com.lely.horizon");
        assertEquals("http://play.google.com/store/apps/details?id=com.lely.horizon",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a market viewer exists, the market URL is opened instead.
        installViewer("com.android.vending", "market");
        MainActivity.openApplicationStore("com.lely.horizon");
        assertEquals("market://details?id=com.lely.horizon", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void screenSizeAndDensityAreReported()
    {
        assertFalse(MainActivity.isTablet());
        assertEquals(160, MainActivity.getDensity());

        // Switching to large-xxhdpi and launching again lets the helpers read an activity built
        // under the new configuration: a tablet at density 480 instead of a phone at 160.
        RuntimeEnvironment.setQualifiers("large-xxhdpi");
        launch();
        assertTrue(MainActivity.isTablet());
        assertEquals(480, MainActivity.getDensity());
    }

    @Test
    public void foldersAreMadeOnceAndKept() throws IOException
    {
        File root = new File(Environment.getExternalStorageDirectory(), "lelycontrol");
        MainActivity.createFolder();
        assertTrue(new File(root, "map").isDirectory());
        assertTrue(new File(root, "backup").isDirectory());

        File map = new File(root, "map/field.map");
        assertTrue(map.createNewFile());
        // A second call keeps what the folders already hold: the file made in between still
        // exists.
        MainActivity.createFolder();
        assertTrue(map.exists());
    }

    @Test
    public void keepScreenOnFollowsQtSide()
    {
        MainActivity.enableKeepScreenOn();
        // The flag is a bit in the window attributes, set by the first call and cleared by the
        // second.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MainActivity.disableKeepScreenOn();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
