// Stand-in for the Qt app's C++ side, which implements MainActivity's native methods:
// a Robolectric shadow that keeps, in order, what each of them receives.
package qtapp;

import com.ralvetec.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class NativeSide extends ShadowActivity
{
    /** Each discovered device as "name address deviceClass". */
    public static final List<String> discoveredDevices = new ArrayList<>();
    public static int discoveryFinishedCount = 0;
    public static final List<byte[]> authorizationContents = new ArrayList<>();

    @Implementation
    protected static void bluetoothDeviceDiscovered(String name, String address, int deviceType)
    {
        discoveredDevices.add(name + " " + address + " " + deviceType);
    }

    @Implementation
    protected static void bluetoothDeviceDiscoveryFinished()
    {
        discoveryFinishedCount++;
    }

    @Implementation
    protected static void authorizeWithFileContent(byte[] encryptedContent)
    {
        authorizationContents.add(encryptedContent);
    }

    /** Forgets all received so far; Robolectric calls no resetter of a shadow listed in properties. */
    public static void reset()
    {
        discoveredDevices.clear();
        discoveryFinishedCount = 0;
        authorizationContents.clear();
    }
}
