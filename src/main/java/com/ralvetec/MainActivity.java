/*
 * Bridges a Qt-based app to Android services. Static methods reach the Android context through the
 * one instance that the constructor stores, and give outside callers permission checks and
 * requests, screen keep-on, device traits, Bluetooth discovery and reading of files handed over by
 * other apps. From Android 10, discovery first passes a location settings check, and that check's
 * resolution dialog comes back through onActivityResult. Found devices and the end of discovery
 * reach native code through a broadcast receiver registered in onCreate and unregistered in
 * onDestroy. Files opened with a view intent reach onNewIntent, are read as bytes and go to native
 * authorizeWithFileContent, while decryptAuthorizationFileContent leaves its AES result in a
 * static field.
 */
package com.ralvetec;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    private static final String TAG = "Lely/MainActivity";

    /**
     * Request code that onRequestPermissionsResult switches on to tell the all-permissions request
     * from the Bluetooth one.
     */
    private static final int ALL_REQUESTS = 0xBEEF;

    private static final int BLUETOOTH_REQUEST = 1337;

    /**
     * Holds the most recently constructed activity; every static helper reaches the Android
     * context through it, so they throw a NullPointerException if called before any construction.
     */
    static private MainActivity __instance = null;

    /**
     * Bluetooth discovery needs fine location permission, so this is the only permission
     * canAccessBluetooth checks.
     */
    static private final String[] BLUETOOTH_PERMS = { Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Checked as a whole by hasAllPermissions and requested together in one call by
     * checkAllPermissionsStatic.
     */
    static private final String[] ALL_PERMS = { Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.INTERNET,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.ACCESS_NETWORK_STATE,
                                                Manifest.permission.BLUETOOTH,
                                                Manifest.permission.BLUETOOTH_ADMIN,};

    static public MainActivity getInstance()
    {
        return __instance;
    }

    /**
     * Android creates the activity through this constructor, so the instance is set before
     * onCreate runs; a recreated activity overwrites it.
     */
    public MainActivity()
    {
        __instance = this;
    }

    /**
     * Set in onCreate when the launching intent is a view action with data; the data string is
     * kept in authorizationFileRequestedToOpen.
     */
    static public boolean openAuthorizationFileRequest = false;
    static public String authorizationFileRequestedToOpen;
    /**
     * Refreshed on every onStart together with androidID.
     */
    static public String localBluetoothDeviceAddress;
    static public String androidID;
    static public String startAction;
    /**
     * Result slot for getContentSchemedUriData2, which returns nothing: null means failure or a
     * non-content uri.
     */
    static public byte [] getContentSchemedUriData_functionResult = null;
    /**
     * Written by decryptAuthorizationFileContent; empty after any decryption failure.
     */
    static public String decryptedContent = "";

    /**
     * Looks the device up by its address string and gets a socket by reflectively calling the
     * device's createInsecureRfcommSocket with channel 1; the log line is written on every call,
     * and reflection failures propagate as exceptions.
     */
    public static BluetoothSocket createRfcommSocket(String deviceAddress) throws Exception
    {
        Log.d(TAG, "There was an error while establishing Bluetooth connection. Falling back..");

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        Method method = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
        return (BluetoothSocket) method.invoke(device, 1);
    }

    /**
     * Implemented natively; called from bluetoothEventsReceiver for each discovered device with a
     * non-null name.
     */
    public native static void bluetoothDeviceDiscovered(String name, String address, int deviceType);

    /**
     * Implemented natively; called when the adapter broadcasts that discovery finished.
     */
    public native static void bluetoothDeviceDiscoveryFinished();

    /**
     * Depends on bluetoothAdapter being non-null.
     */
    public static boolean isBluetoothDeviceDiscoveryActive()
    {
        return getInstance().bluetoothAdapter.isDiscovering();
    }

    public static boolean isApplicationInstalled(String url)
    {
        // Creates the storage folders as a side effect before the check.
        createFolder();
        // Counts activities able to view the url; a nonzero count means some installed app handles
        // it, for instance through its own scheme.
        return __instance.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static void openApplicationStore(String url)
    {
        try
        {
            // Tries the store app's market scheme first; with no handler startActivity throws and
            // the web address below is used instead.
            __instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));
        }
        catch (ActivityNotFoundException ex)
        {
            __instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + url)));
        }

    }


    public static boolean isTablet()
    {
        // screenLayout packs several fields; masking keeps only the size bits, so both large and
        // xlarge layouts count as tablets.
        return (__instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getDensity()
    {
        createFolder();
        DisplayMetrics metrics = __instance.getResources().getDisplayMetrics();
        // density is the scale over the 160 dpi baseline, so a density of 2.0 yields 320 and 0.75
        // yields 120; the cast drops any fraction.
        return (int)(DisplayMetrics.DENSITY_DEFAULT * metrics.density);

    }

    public static void createFolder()
    {
        // mkdir makes one level only, so the base folder must exist before the subfolders below
        // can be created.
        File folder = new File(Environment.getExternalStorageDirectory() + "/lelycontrol");
        boolean success = true;
        if (!folder.exists())
        {
            success = folder.mkdir();
        }
        // If the base folder could not be made, no subfolder is attempted; the results of the
        // subfolder mkdir calls are ignored.
        if(success)
        {
            File mapFolder = new File(Environment.getExternalStorageDirectory() + "/lelycontrol/map");
            if(!mapFolder.exists())
            {
                mapFolder.mkdir();
            }
            File backupFolder = new File(Environment.getExternalStorageDirectory() + "/lelycontrol/backup");
            if(!backupFolder.exists())
            {
                backupFolder.mkdir();
            }
        }
    }


    private FirebaseAnalytics mFirebaseAnalytics;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);

        // A view action with a data string means the app was opened with a file; files that arrive
        // later come through onNewIntent.
        if (getIntent() != null && getIntent().getAction() != null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getDataString() != null)
        {
            openAuthorizationFileRequest = true;
            authorizationFileRequestedToOpen = getIntent().getDataString();
        }

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        // Found and finished events feed native code through bluetoothEventsReceiver; the started
        // event is only logged.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothEventsReceiver, filter); // Don't forget to unregister during onDestroy
    }

    /**
     * Unregisters the receiver registered in onCreate, keeping the two calls paired over the
     * activity lifetime.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unregister the BroadcastReceiver
        unregisterReceiver(bluetoothEventsReceiver);
    }

    /**
     * Returns the permission state as of now; the user's answer to any request arrives later in
     * onRequestPermissionsResult, which only logs it, so callers must check again to learn the
     * outcome.
     */
    public boolean checkBluetooth()
    {
        log("Checking bluetooth permission");
        boolean bluetoothAccessGranted = canAccessBluetooth();
        if (!bluetoothAccessGranted)
        {
            requestPermissions(BLUETOOTH_PERMS, BLUETOOTH_REQUEST);
        }
        return bluetoothAccessGranted;
    }

    public static boolean checkAllPermissionsStatic()
    {
        boolean accessGranted = true;
        // Runtime permissions exist from Android 6.0; before that they are granted at install, so
        // true is returned without checking.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            log("Android version is equal or greater than M. Checking for permission");
            accessGranted = getInstance().hasAllPermissions();
            if (!accessGranted)
            {
                log("Can't access permissions, requesting now.");
                // Requests the whole list even when only some entries are missing.
                getInstance().requestPermissions(ALL_PERMS, ALL_REQUESTS);
            }
            else
            {
                log("Permissions are granted.");
            }
        }
        else
        {
            log("Android version is lower than M. Assuming permissions are granted");
        }
        return accessGranted;
    }

    public static boolean checkBluetoothStatic()
    {
        return getInstance().checkBluetooth();
    }

    public boolean hasAllPermissions()
    {
        boolean hasAllPermission = true;
        // Checks every entry without stopping early; one missing permission makes the result
        // false.
        for (String permission : ALL_PERMS)
        {
            if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED)
            {
                hasAllPermission = false;
            }
        }
        return hasAllPermission;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on each start, so the static values follow changes made while the app was
        // stopped.
        localBluetoothDeviceAddress = _localBluetoothDeviceAddress();
        androidID = _androidID();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        // Re-checks the actual state instead of reading grantResults; unknown request codes fall
        // through without a log entry.
        switch (requestCode)
        {
            case ALL_REQUESTS:
            {
                if (hasAllPermissions())
                {
                    log ("Access to all permissions is granted");
                }
                else
                {
                    log ("Access to all permissions is denied");
                }
            } break;

            case BLUETOOTH_REQUEST:
            {
                if (canAccessBluetooth())
                {
                    log ("Access to bluetooth is granted");
                }
                else
                {
                    log ("Access to bluetooth is denied");
                }
            } break;
        }
    }

    private boolean hasPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Bluetooth access is judged by fine location alone, matching BLUETOOTH_PERMS.
     */
    public boolean canAccessBluetooth()
    {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }


    public static void enableKeepScreenOn()
    {
        // Window flags must change on the UI thread, so the change is posted there and may run
        // after this method returns.
        getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getInstance().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                log("Enabled keep-screen-on");
            }
        });
    }

    public static void disableKeepScreenOn()
    {
        getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getInstance().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                log("Disabled keep-screen-on");
            }
        });
    }

    static public void log(String log)
    {
        Log.d("LUI", log);
    }



    public static void startLocationService(OnSuccessListener<LocationSettingsResponse> successListener, OnFailureListener  failureListener)
    {
        // Only the settings check uses this request; no location updates are started. The interval
        // is one hour (60 × 60 × 1000 = 3,600,000 ms), the fastest interval 1.5 s, at low-power
        // priority.
        LocationRequest locationRequest = new LocationRequest().setFastestInterval(1500).setInterval(60 * 60 *1000).setPriority(LocationRequest.PRIORITY_LOW_POWER);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Listeners are registered with the activity, so Play services drops them when the
        // activity stops.
        LocationServices.getSettingsClient(getInstance())
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(getInstance(), successListener)
                .addOnFailureListener(getInstance(), failureListener);
    }

    /**
     * Passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        switch (requestCode)
        {
            case REQUEST_CHECK_SETTINGS:
                // The user accepted the location settings dialog, so discovery starts directly
                // here rather than through the callback given to verifyLocationSettingsEnabled.
                if(resultCode == Activity.RESULT_OK)
                {
                    startBluetoothDeviceDiscovery();
                }
                else
                {
                    Log.e("ERROR", "Failed to get location service, required for bluetooth discovery");
                }
                break;
            default:
                // Other request codes go to the QtActivity handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * On success the callback runs at once; on failure it never runs, and discovery may instead
     * begin from onActivityResult once the user resolves the settings.
     */
    public static void verifyLocationSettingsEnabled(final StartBluetoothDeviceDiscoveryInterface callback)
    {
        startLocationService(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                log("Calling bluetooth device discovery from successful location settings check");
                callback.startBluetoothDeviceDiscoveryCallback();
            }

        }, new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull  Exception e)
            {
                int statusCode = ((ApiException) e).getStatusCode();
                // Only the two listed status codes are handled; any other failure ends with no
                // discovery and no log entry.
                switch (statusCode)
                {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                        try
                        {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(getInstance(), REQUEST_CHECK_SETTINGS);
                            log("Request location service.");
                        }
                        catch (IntentSender.SendIntentException sendEx)
                        {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        log("location settings are not satisfied, however no way to fix the settings so don't show dialog.");
                        break;
                }
            }
        });
    }


    public static void startBluetoothDeviceDiscovery()
    {
        // startDiscovery returns false when discovery cannot begin; results arrive asynchronously
        // through bluetoothEventsReceiver.
        if(!getInstance().bluetoothAdapter.startDiscovery())
        {
            Log.e("ERROR", "Starting device discovery failed");
        }
    }

    public static void requestBluetoothDeviceDiscovery()
    {
        // From Android 10, discovery results need location services enabled, so the settings are
        // checked first.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            log("No need to request device location, starting bluetooth discovery");
            startBluetoothDeviceDiscovery();
        }
        else
        {
            log("For android 10 >=, device location is required");
            verifyLocationSettingsEnabled(new StartBluetoothDeviceDiscoveryInterface()
            {
                @Override
                public void startBluetoothDeviceDiscoveryCallback()
                {
                    startBluetoothDeviceDiscovery();
                }
            });
        }
    }

    /**
     * Lets verifyLocationSettingsEnabled run a step after a successful settings check.
     */
    public static interface StartBluetoothDeviceDiscoveryInterface
    {
        public void startBluetoothDeviceDiscoveryCallback();
    }

    public static void stopBluetoothDeviceDiscovery()
    {
        // cancelDiscovery returns false when cancelling fails, which is only logged.
        if(!getInstance().bluetoothAdapter.cancelDiscovery())
        {
            Log.e("ERROR", "Cancelling device discovery failed");
        }
    }

    /**
     * Reads the same way as getContentSchemedUriData but leaves the bytes in
     * getContentSchemedUriData_functionResult instead of returning them; callers read that field
     * after the call.
     */
    public static void getContentSchemedUriData2(String encodedUriString)
    {
        Uri encodedUri;
        try
        {
            // Uri.parse throws NullPointerException for a null string, which is caught here.
            encodedUri = Uri.parse(encodedUriString);
        }
        catch (NullPointerException ex)
        {
            log("Unexpected exception occured: " + ex.toString());
            getContentSchemedUriData_functionResult = null;
            return;
        }

        // Cleared before the scheme check, so a uri with any other scheme leaves null.
        getContentSchemedUriData_functionResult = null;
        if("content".equals(encodedUri.getScheme()))
        {
            try
            {
                ContentResolver cr = __instance.getContentResolver();
                AssetFileDescriptor fileDescriptor = cr.openAssetFileDescriptor(encodedUri, "r");
                // The descriptor is opened only to get a length hint and is closed before the
                // stream opens; getLength may report -1 when the size is unknown.
                int length = (int) fileDescriptor.getLength();
                fileDescriptor.close();
                InputStream input = cr.openInputStream(encodedUri);
                if (input != null)
                {
                    // try-with-resources on an existing variable closes the stream on every exit
                    // path.
                    try (input)
                    {
                        getContentSchemedUriData_functionResult = readToEnd(input, length);
                    }
                    catch (IOException ex)
                    {
                        log("Failed to read uri: " + encodedUriString + ", Error: "+ ex.toString());
                        getContentSchemedUriData_functionResult = null;
                        return;
                    }
                    catch (Exception ex)
                    {
                        log("Unexpected exception occured: " + ex.toString());
                        getContentSchemedUriData_functionResult = null;
                        return;
                    }
                }
                else
                {
                    log("Failed to open input stream of uri: "+ encodedUriString);
                    getContentSchemedUriData_functionResult = null;
                    return;
                }
            }
            catch (FileNotFoundException ex)
            {
                log("Failed to access authorization file: " + encodedUriString + ", Error: "+ ex.toString());
                getContentSchemedUriData_functionResult = null;
                return;
            }
            catch (Exception ex)
            {
                log("Unexpected exception occured: " + ex.toString());
                getContentSchemedUriData_functionResult = null;
                return;
            }
        }
    }


    // The length that a content provider reports is only a size hint: it may be unknown (-1) or short.
    private static byte[] readToEnd(InputStream input, int length) throws IOException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream(Math.max(length, 0));
        byte[] buffer = new byte[4096];
        // Reads chunks of up to 4096 bytes until read returns -1; a 10,000-byte file arrives as
        // 4096, 4096 and 1808.
        for (int count; (count = input.read(buffer)) != -1; )
        {
            content.write(buffer, 0, count);
        }
        return content.toByteArray();
    }

    /**
     * Returns the whole content of a content-scheme uri, or null for a null string, any other
     * scheme, or any open or read failure.
     */
    public static byte[] getContentSchemedUriData(String encodedUriString)
    {
        Uri encodedUri;
        try
        {
            encodedUri = Uri.parse(encodedUriString);
        }
        catch (NullPointerException ex)
        {
            log("Unexpected exception occured: " + ex.toString());
            return null;
        }

        if("content".equals(encodedUri.getScheme()))
        {
            try
            {
                ContentResolver cr = __instance.getContentResolver();
                AssetFileDescriptor fileDescriptor = cr.openAssetFileDescriptor(encodedUri, "r");
                int length = (int) fileDescriptor.getLength();
                fileDescriptor.close();
                InputStream input = cr.openInputStream(encodedUri);
                if (input != null)
                {
                    try (input)
                    {
                        return readToEnd(input, length);
                    }
                    catch (IOException ex)
                    {
                        log("Failed to read uri: " + encodedUriString + ", Error: "+ ex.toString());
                        return null;
                    }
                    catch (Exception ex)
                    {
                        log("Unexpected exception occured: " + ex.toString());
                        return null;
                    }
                }
                else
                {
                    // Falls through to the final return null.
                    log("Failed to open input stream of uri: "+ encodedUriString);
                }
            }
            catch (FileNotFoundException ex)
            {
                log("Failed to access authorization file: " + encodedUriString + ", Error: "+ ex.toString());
            }
            catch (Exception ex)
            {
                log("Unexpected exception occured: " + ex.toString());
                return null;
            }
        }
        return null;
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and the discovery helpers call
     * methods on this field directly.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    public void onNewIntent(Intent intent)
    {
        // Intents without data carry no file and are ignored.
        if(intent.getData() == null)
            return;

        Log.i("com.ralvetec.LUI", "onNewIntent: "+ intent.getAction());

        String encodedUriString = intent.getData().toString();
        log("Encoded uri: " + encodedUriString);

        Uri encodedUri = intent.getData();

        if("content".equals(encodedUri.getScheme()))
        {
            // Read in full first; a null result is never passed to native code.
            byte[] encryptedContent = getContentSchemedUriData(encodedUri.toString());

            try
            {
                ContentResolver contentResolver = getContentResolver();
                // This second open only serves to log a missing file; its descriptor is closed
                // straight away.
                AssetFileDescriptor fileDescriptor = contentResolver.openAssetFileDescriptor(encodedUri, "r");
                if (fileDescriptor != null)
                {
                    fileDescriptor.close();
                }
            }
            catch (FileNotFoundException ex)
            {
                log("tested and file not found exception is thrown");
            }
            catch (IOException ex)
            {
                // Ignore the error.
            }


            if(encryptedContent != null)
            {
                authorizeWithFileContent(encryptedContent);
            }
        }
        else if ("file".equals(encodedUri.getScheme()))
        {
            File file = new File(encodedUri.getPath());//create path from uri
            try (FileInputStream fis = new FileInputStream(file))
            {
                // Sized from file.length(); readFully throws EOFException, an IOException, if the
                // file holds fewer bytes than that.
                byte[] encryptedContent = new byte[(int) file.length()];
                new DataInputStream(fis).readFully(encryptedContent);
                authorizeWithFileContent(encryptedContent);
            }
            catch (FileNotFoundException ex)
            {
                log("Authorization file not found: " + intent.toString() + ", Error: "+ ex.toString());
                return;
            }
            catch (SecurityException ex)
            {
                log("Security system blocked access to file: " + intent.toString() + ", Error: "+ ex.toString());
                return;
            }
            catch (IndexOutOfBoundsException ex)
            {
                log("Reported length by File class created index out of bounds exception: " + ex.toString());
                return;
            }
            catch (IOException ex)
            {
                log("Reading file failed: " + intent.toString() + ", Error: "+ ex.toString());
                return;
            }
        }
    }

    /**
     * Implemented natively; receives the raw bytes of the opened file.
     */
    public native static void authorizeWithFileContent(byte[] encryptedContent);

    /**
     * Decrypts with AES in CBC mode with PKCS5 padding and stores the text in decryptedContent;
     * nothing is returned.
     */
    public static void decryptAuthorizationFileContent(byte[] encryptedContent, byte[] encodingKey)
    {
        log("Starting to decrypt encrypted content");
        // Reset first, so every early return below leaves an empty string.
        decryptedContent = "";
        // The key must be 16, 24 or 32 bytes; other lengths fail in cipher.init and return early.
        SecretKeySpec aesSecretKey = new SecretKeySpec(encodingKey, "AES");
        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            return;
        }

        // CBC needs a 16-byte vector, one AES block; decryption only matches if the same vector
        // was used for encrypting.
        byte[] ivkey = new byte[16]; //initialization vector

        try
        {
            cipher.init(Cipher.DECRYPT_MODE, aesSecretKey, new IvParameterSpec(ivkey));
        }
        catch (InvalidKeyException | InvalidAlgorithmParameterException e)
        {
            return;
        }

        byte[] decodedContent;
        try
        {
            // Input whose length is not a multiple of 16 raises IllegalBlockSizeException, and a
            // wrong key usually raises BadPaddingException; both leave the empty string.
            decodedContent = cipher.doFinal(encryptedContent);
        }
        catch (IllegalBlockSizeException | BadPaddingException e)
        {
            return;
        }
        // Decoded with the platform charset, UTF-8 on Android; trim drops leading and trailing
        // whitespace and control characters.
        decryptedContent = new String(decodedContent).trim();
    }

    /**
     * Reads the secure setting named bluetooth_address; any exception gives an empty string, and
     * an absent setting gives null.
     */
    private String _localBluetoothDeviceAddress()
    {
        try
        {
            return Settings.Secure.getString(getContentResolver(), "bluetooth_address");
        }
        catch (Exception ex)
        {
            log("Unexpected exception thrown while getting local bluetooth address: " + ex.toString());
            return "";
        }
    }

    private String _androidID()
    {
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        String result = "";

        // Takes the first 12 characters of the uppercased id as six pairs joined by colons, so an
        // id starting 0123456789ab becomes 01:23:45:67:89:AB; the id needs at least 12 characters.
        for(int i = 0; i < 12; i+=2)
        {
            result += androidID.substring(i, i+2);
            // No colon follows the last pair, taken at i = 10.
            if(i < 10)
                result += ":";
        }

        return result;
    }

    // The BroadcastReceiver that reports discovered devices and the end of discovery to the native side
    private final BroadcastReceiver bluetoothEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name are skipped, so native code only sees named devices.
                if(device.getName() != null)
                {
                    // getDeviceClass gives the major and minor class bits as one int.
                    bluetoothDeviceDiscovered(device.getName(), device.getAddress(), device.getBluetoothClass().getDeviceClass());
                }
                else
                {
                    Log.w("LUI", "Discovered device (" + device.getAddress() + ") is ignored because of empty name");
                }


            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                Log.i("EVENT", "Discovery started");
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Log.i("EVENT", "Discovery finished");
                // Signals native code that the current discovery run has ended, so it can stop
                // waiting for devices.
                bluetoothDeviceDiscoveryFinished();
            }
        }
    };
}
