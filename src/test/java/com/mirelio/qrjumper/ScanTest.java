package com.mirelio.qrjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import host.Launch;

/**
 * The camera (menu 1) and the screen capture (menu 2), with the stand-in devices showing a QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
    private static void assertOpened(String url)
    {
        // Takes the next started activity recorded on the application and requires a VIEW of
        // exactly this URL.
        Intent view = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
        assertEquals( Intent.ACTION_VIEW, view.getAction() );
        assertEquals( url, view.getDataString() );
    }

    private static String clipboard()
    {
        // Item 0 of the primary clip; if nothing was copied, getPrimaryClip gives null and this
        // throws.
        return RuntimeEnvironment.getApplication().getSystemService( ClipboardManager.class ).getPrimaryClip().getItemAt( 0 ).getText().toString();
    }

    @Test
    public void cameraOpensAUrlAndCopiesText() throws Exception
    {
        // The camera run must open the URL and leave MainActivity finishing.
        assertTrue( Launch.run( "https://example.com/cam", true, "1", true ).isFinishing() );
        assertOpened( "https://example.com/cam" );

        // The second run replaces the clip; the expected clip is the decoded text followed by a
        // newline.
        Launch.run( "plain text", true, "1", true );
        assertEquals( "plain text\n", clipboard() );
    }

    @Test
    public void screenCaptureOpensAUrlItShows() throws Exception
    {
        // The URL's query holds a second URL, and the whole string must be opened unchanged.
        Activity main = Launch.run( "https://example.com/screen?next=http://b", true, "2", true );
        // The captured screen must also be shown in MainActivity's imageView.
        assertNotNull( ((ImageView)main.findViewById( R.id.imageView )).getDrawable() );
        assertOpened( "https://example.com/screen?next=http://b" );
    }

    @Test
    public void screenCaptureCopiesTextOrFindsNothing() throws Exception
    {
        Launch.run( "plain text", true, "2", true );
        assertEquals( "plain text\n", clipboard() );
        assertTrue( ShadowToast.showedToast( "NON-URL-INFO found. See clipboard." ) );

        Launch.run( null, true, "2", true );
        assertTrue( ShadowToast.showedToast( "No URL found." ) );

        // consent=false refuses the screen capture prompt, which gives a different toast from a
        // capture that finds nothing.
        Launch.run( null, true, "2", false );
        assertTrue( ShadowToast.showedToast( "User cancelled" ) );
    }

    /** A screen whose virtual display gives no frame in time. */
    @Implements(MediaProjection.class)
    public static class NoFrame extends Device.Projection
    {
        @Implementation
        @Override
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler)
        {
            // Returns a display without calling Device.show, so no frame reaches the reader's
            // surface.
            return Shadow.newInstanceOf( VirtualDisplay.class );
        }
    }

    @Test
    @Config(shadows = NoFrame.class)
    public void screenCaptureWithoutAFrameFindsNothing() throws Exception
    {
        // The screen holds a URL, but with no frame the app reports nothing found and closes.
        assertTrue( Launch.run( "https://example.com/late", true, "2", true ).isFinishing() );
        assertTrue( ShadowToast.showedToast( "No URL found." ) );
    }
}
