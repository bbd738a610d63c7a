/*
 * Provides the launch helper that every other test class in this package uses, and checks what a
 * launch through a VIEW intent leaves behind. The helper clears NativeSide's static records and
 * sets ANDROID_ID before building the activity, because the activity reads both during launch. The
 * test then checks the stored file request, the device id derived from ANDROID_ID, and the
 * Bluetooth receiver, which is registered while the activity lives and removed on destroy.
 */
package com.ralvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qtapp.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest
{
    /** Launches MainActivity as Android does, on a device that has an ANDROID_ID, with a fresh Qt side. */
    static ActivityController<MainActivity> launch(Intent intent)
    {
        NativeSide.reset();
        // Must be set before the activity is built, since the launch reads it into
        // MainActivity.androidID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // setup() runs the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchByViewIntentKeepsFileAndDeviceIdAndRegistersReceiver()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/auth.lic"));
        ActivityController<MainActivity> controller = launch(intent);

        assertEquals("nl.ralvetec.lelycontrolplus", controller.get().getPackageName());
        assertTrue(MainActivity.openAuthorizationFileRequest);
        assertEquals("content://files/auth.lic", MainActivity.authorizationFileRequestedToOpen);
        // Derived from the ANDROID_ID set in launch: "0123456789abcdef" gives its first 12
        // characters, upper-cased, with a colon after every pair.
        assertEquals("01:23:45:67:89:AB", MainActivity.androidID);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        // The receiver for ACTION_FOUND is registered on the application during launch; after
        // destroy, none is left.
        assertFalse(shadowOf(controller.get().getApplication()).getReceiversForIntent(found).isEmpty());

        controller.destroy();
        assertTrue(shadowOf(controller.get().getApplication()).getReceiversForIntent(found).isEmpty());
    }
}
