/*
 * Checks how MainActivity takes in an authorization file opened through a VIEW intent while it
 * runs, hands the file's bytes to the Qt side, and decrypts such content. A minimal content
 * provider under the authority "files" serves files from the cache folder. Setup launches the
 * activity with a fresh NativeSide, registers that provider and writes six fixed bytes to auth.lic
 * in the cache folder. Each test then either sends new intents through the controller or calls
 * MainActivity's static helpers directly, and checks what reached NativeSide or what the statics
 * hold afterwards.
 */
package com.ralvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qtapp.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationFileTest
{
    /**
     * Holds a zero byte and bytes above 0x7f, so a byte-for-byte comparison shows whether the
     * content arrives unaltered; 0xe1 and 0x80 need the cast because Java bytes only range from
     * -128 to 127.
     */
    private static final byte[] CONTENT = { 0x4c, 0x00, (byte) 0xe1, 0x7f, 0x10, (byte) 0x80 };

    /** Serves the files in the cache folder, as a file manager's provider does. */
    public static class FilesProvider extends ContentProvider
    {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate()
        {
            // Reports the provider as loaded; the remaining overrides return null or 0 because the
            // tests only ever open files.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private File file;

    @Before
    public void launchWithFile() throws IOException
    {
        controller = MainActivityLaunchTest.launch(new Intent(Intent.ACTION_MAIN));
        Robolectric.setupContentProvider(FilesProvider.class, "files");
        // Written after launch, so the launch itself never sees the file; only the later intents
        // and calls do.
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "auth.lic");
        Files.write(file.toPath(), CONTENT);
    }

    private void open(String uri)
    {
        // Goes to the running activity as a new intent, the route of a file opened while the app
        // is already up, unlike the launch intent covered in MainActivityLaunchTest.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void contentUriOpenedWhileRunningReachesQtSide()
    {
        open("content://files/auth.lic");
        // Nothing serves the authority "nobody", so this open fails; a size of exactly 1 shows
        // that a failed read sends nothing, not even null or empty content.
        open("content://nobody/auth.lic");

        assertEquals(1, NativeSide.authorizationContents.size());
        assertArrayEquals(CONTENT, NativeSide.authorizationContents.get(0));
    }

    @Test
    public void fileUriOpenedWhileRunningReachesQtSide()
    {
        open(Uri.fromFile(file).toString());
        // missing.lic sits in the same folder but was never written, so reading it fails just as
        // the unknown authority does above.
        open(Uri.fromFile(new File(file.getParent(), "missing.lic")).toString());

        assertEquals(1, NativeSide.authorizationContents.size());
        assertArrayEquals(CONTENT, NativeSide.authorizationContents.get(0));
    }

    @Test
    public void contentUriDataIsLeftInFunctionResult()
    {
        MainActivity.getContentSchemedUriData2("content://files/auth.lic");
        assertArrayEquals(CONTENT, MainActivity.getContentSchemedUriData_functionResult);

        MainActivity.getContentSchemedUriData2("content://files/missing.lic");
        // A read that fails leaves null rather than the bytes of the previous call.
        assertNull(MainActivity.getContentSchemedUriData_functionResult);

        MainActivity.getContentSchemedUriData2("content://files/auth.lic");
        // A file URI right after a successful content read also leaves null, so the earlier result
        // does not carry over.
        MainActivity.getContentSchemedUriData2(Uri.fromFile(file).toString());
        assertNull(MainActivity.getContentSchemedUriData_functionResult);
    }

    @Test
    public void contentDecryptsOnlyWithItsKey() throws Exception
    {
        // Sixteen ASCII bytes make an AES-128 key.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is 16 zero bytes; the plaintext spans two blocks, and the first block only
        // decrypts correctly with a matching IV, so decryptAuthorizationFileContent must use the
        // same IV although only the key is passed to it.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // The 18-byte text pads to 32 bytes; the leading space and trailing newline are missing
        // from the expected result, so the decrypted text comes back trimmed.
        byte[] encrypted = cipher.doFinal(" farm=42;robots=3\n".getBytes(StandardCharsets.UTF_8));

        MainActivity.decryptAuthorizationFileContent(encrypted, key);
        assertEquals("farm=42;robots=3", MainActivity.decryptedContent);

        MainActivity.decryptAuthorizationFileContent(encrypted, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
        // With the wrong key, the expected outcome is an empty decryptedContent, not a thrown
        // exception.
        assertTrue(MainActivity.decryptedContent.isEmpty());
    }
}
