/*
 * Robolectric tests of MainActivity's start-up: the camera permission answer, the menu it opens,
 * the storage permission chain, and getPath on a media store Uri. Most drive the app through
 * Launch.run(qr, grant, menu, consent), which answers every screen the app opens; the others call
 * MainActivity directly.
 */
package com.mirelio.qrjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.Launch;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void cameraDeniedClosesTheApp() throws Exception
    {
        // grant=false denies every permission request, and there is no QR text.
        Activity main = Launch.run( null, false, "3", true );
        assertTrue( ShadowToast.showedToast( "Permission denied." ) );
        assertTrue( main.isFinishing() );
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void toastsSpeakJapaneseUnderJapan() throws Exception
    {
        Launch.run( null, false, "3", true );
        // The same run under the ja-JP locale; the expected toast is the Japanese resource text,
        // written as Unicode escapes.
        assertTrue( ShadowToast.showedToast( "\u62d2\u5426\u3055\u308c\u307e\u3057\u305f\u3002" ) );
    }

    @Test
    public void cameraGrantedOpensTheMenuAndSoDoesTheStorageChainBelowR()
    {
        // CAMERA is granted before setup, so the first activity the app starts must be the
        // AdDialog menu.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
        MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
        assertEquals( AdDialog.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
        // Request codes 2 and 3 are answered by hand: granting read storage under code 2 must lead
        // to a request with code 3, and granting that must open the menu again.
        main.onRequestPermissionsResult( 2, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED } );
        assertEquals( 3, shadowOf( main ).getLastRequestedPermission().requestCode );
        main.onRequestPermissionsResult( 3, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED } );
        assertEquals( AdDialog.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
    }

    @Test
    public void menuCancelAndBackCloseTheApp() throws Exception
    {
        for( String choice : new String[]{ "3", "back" } )
        {
            ShadowToast.reset();
            // Each choice gets a fresh run with consent=true and no QR; ShadowToast is reset so
            // the first run's toast cannot satisfy the second check.
            Activity main = Launch.run( null, true, choice, true );
            assertTrue( ShadowToast.showedToast( "User cancelled." ) );
            assertTrue( main.isFinishing() );
        }
    }

    @Test
    public void getPathReadsTheDataColumn()
    {
        ContentValues values = new ContentValues();
        values.put( MediaStore.MediaColumns.DISPLAY_NAME, "7.jpg" );
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
        // DATA is the file's whole path, which the media store makes up from the name
        assertTrue( MainActivity.getPath( RuntimeEnvironment.getApplication(), uri ).matches( "/.*/Pictures/7.*\\.jpg" ) );
    }
}
