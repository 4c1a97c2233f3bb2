/*
 * Robolectric checks of myService: the foreground notification it posts on create (title, text and
 * the MainActivity it opens), its wake lock across repeated start commands and destroy, and the
 * Japanese notification text.
 */
package com.mirelio.qrjumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class myServiceTest
{
    @Test
    public void notificationOpensTheAppAndOneWakeLockIsHeld()
    {
        // create() alone must already have posted the foreground notification.
        ServiceController<myService> service = Robolectric.buildService( myService.class ).create();
        Notification notification = shadowOf( service.get() ).getLastForegroundNotification();
        assertEquals( "QRJumper", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Scan QR code.", notification.extras.getString( Notification.EXTRA_TEXT ) );
        // contentIntent is a PendingIntent; its shadow returns the Intent it wraps.
        assertEquals( MainActivity.class.getName(), shadowOf( notification.contentIntent ).getSavedIntent().getComponent().getClassName() );

        service.startCommand( 0, 1 );
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand( 0, 2 );
        PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
        // Each start command replaces the wake lock: after the second, the first is released and
        // only the newest is held.
        assertFalse( first.isHeld() );
        assertTrue( second.isHeld() );
        service.destroy();
        // destroy releases the remaining lock.
        assertFalse( second.isHeld() );
        // Duration.ZERO means no task is left scheduled on the main looper after destroy.
        assertEquals( Duration.ZERO, shadowOf( Looper.getMainLooper() ).getNextScheduledTaskTime() );
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseText()
    {
        Notification notification = shadowOf( Robolectric.setupService( myService.class ) ).getLastForegroundNotification();
        // Under ja-JP the text comes from the Japanese resources; the expected value is written as
        // Unicode escapes.
        assertEquals( "QR\u30b3\u30fc\u30c9\u3092\u8aad\u3080", notification.extras.getString( Notification.EXTRA_TEXT ) );
    }
}
