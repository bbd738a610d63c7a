/*
 * Checks MainActivity's Bluetooth side: starting and stopping discovery, the detour through the
 * location settings screen when location is off, the forwarding of found devices and of the end of
 * discovery to NativeSide, and the creation of RFCOMM sockets. Each test starts from a fresh
 * launch, which also clears what NativeSide recorded. The tests act on Robolectric's shadowed
 * default adapter, both to fake found devices and to switch Bluetooth on and off.
 */
package com.ralvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import qtapp.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
    private MainActivity activity;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void launch()
    {
        activity = MainActivityLaunchTest.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void discoveryRunsWhenLocationIsOn()
    {
        MainActivity.requestBluetoothDeviceDiscovery();
        assertTrue(MainActivity.isBluetoothDeviceDiscoveryActive());

        MainActivity.stopBluetoothDeviceDiscovery();
        assertFalse(MainActivity.isBluetoothDeviceDiscoveryActive());
    }

    @Test
    public void discoveryWaitsForLocationSettingsWhenLocationIsOff()
    {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity.requestBluetoothDeviceDiscovery();

        // With location off, the request opens the location settings screen for a result, with
        // request code 1, instead of starting discovery.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);
        assertFalse(MainActivity.isBluetoothDeviceDiscoveryActive());

        // A cancelled settings screen leaves discovery off; only RESULT_OK starts it.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(MainActivity.isBluetoothDeviceDiscoveryActive());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(MainActivity.isBluetoothDeviceDiscoveryActive());
    }

    private void found(String address, String name, int deviceClass)
    {
        // Fakes a device the way the adapter would report it; BluetoothClass has no public
        // constructor, so it is built by reflection from the raw class code.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void namedFoundDevicesAndDiscoveryEndReachQtSide()
    {
        found("00:11:22:33:44:55", "Vector", BluetoothClass.Device.COMPUTER_LAPTOP);
        found("00:11:22:33:44:66", null, BluetoothClass.Device.PHONE_SMART);
        found("00:11:22:33:44:77", "Juno", BluetoothClass.Device.PHONE_SMART);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts are only delivered once the main looper runs, so nothing is recorded
        // before this idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The device without a name is absent, so unnamed devices are not passed on; the numbers
        // are the raw class codes, COMPUTER_LAPTOP 0x10C = 268 and PHONE_SMART 0x20C = 524, kept
        // in the order the devices were found.
        assertEquals(Arrays.asList("Vector 00:11:22:33:44:55 268", "Juno 00:11:22:33:44:77 524"),
                NativeSide.discoveredDevices);
        assertEquals(1, NativeSide.discoveryFinishedCount);
    }

    @Test
    public void rfcommSocketNeedsBluetoothOn() throws Exception
    {
        shadowOf(adapter).setEnabled(true);
        assertEquals("00:11:22:33:44:55",
                MainActivity.createRfcommSocket("00:11:22:33:44:55").getRemoteDevice().getAddress());

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, creating the socket must throw; any exception type passes.
        assertThrows(Exception.class, () -> MainActivity.createRfcommSocket("00:11:22:33:44:55"));
    }
}
