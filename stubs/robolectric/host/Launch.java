package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the phone and its user: under Robolectric it starts the app from its launcher intent,
 * starts the service that the app asks for, and follows every screen that the app opens, answering
 * as a user would. It prints what the user sees. The answers come from system properties:
 * camera=granted|denied, menu=1|2|3|back, consent=yes|no, and qr, the text of the QR code that
 * the camera and the screen show (none: a blank picture).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    private static int toasts;

    @Test
    public void start() throws Exception
    {
        run( System.getProperty( "qr" ), !"denied".equals( System.getProperty( "camera" ) ), System.getProperty( "menu", "3" ), !"no".equals( System.getProperty( "consent" ) ) );
    }

    /**
     * Runs the app once with these answers and returns its main activity.
     */
    public static Activity run(String qr, boolean grant, String menu, boolean consent) throws Exception
    {
        Device.qr = qr;
        toasts = 0;
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameras = app.getSystemService( CameraManager.class );
        if( 0 == cameras.getCameraIdList().length )
        {
            shadowOf( cameras ).addCamera( "0", ShadowCameraCharacteristics.newCameraCharacteristics() );
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
        Activity main = open( launch ).get();

        Intent service = shadowOf( app ).getNextStartedService();
        Robolectric.buildService( Class.forName( service.getComponent().getClassName() ).asSubclass( Service.class ), service ).create().startCommand( 0, 1 );
        for( Notification n : shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications() )
        {
            System.out.println( "notification: " + n.extras.get( Notification.EXTRA_TITLE ) + " / " + n.extras.get( Notification.EXTRA_TEXT ) );
        }

        for( ShadowActivity.IntentForResult next; null != (next = shadowOf( main ).getNextStartedActivityForResult()); )
        {
            Intent intent = next.intent;
            if( Intent.ACTION_VIEW.equals( intent.getAction() ) )
            {
                System.out.println( "opens " + intent.getData() );
            }
            else if( PackageManager.ACTION_REQUEST_PERMISSIONS.equals( intent.getAction() ) )
            {
                String[] asked = intent.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES );
                System.out.println( "asks for " + String.join( ", ", asked ) + ": " + (grant ? "granted" : "denied") );
                if( grant )
                {
                    shadowOf( app ).grantPermissions( asked );
                }
                Intent answer = new Intent().putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked );
                // This gives one result for the whole request even when several permissions are
                // asked, unlike Android's permission dialog, which returns one result per
                // requested name.
                answer.putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED } );
                shadowOf( main ).receiveResult( intent, Activity.RESULT_OK, answer );
            }
            else if( app.getPackageName().equals( intent.getComponent().getPackageName() ) )
            {
                ActivityController<? extends Activity> screen = open( intent );
                View choice = screen.get().getWindow().getDecorView().findViewWithTag( menu );
                if( null != choice )
                {
                    System.out.println( "taps " + menu );
                    choice.performClick();
                }
                else if( "back".equals( menu ) )
                {
                    screen.get().onBackPressed();
                }
                // Long enough for the camera's frames and MainActivity's poll
                shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
                seen();
                screen.pause();
                shadowOf( main ).receiveResult( intent, shadowOf( screen.get() ).getResultCode(), shadowOf( screen.get() ).getResultIntent() );
            }
            else
            {
                System.out.println( "asks for " + intent.getComponent().getClassName() + ": " + (consent ? "yes" : "no") );
                shadowOf( main ).receiveResult( intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent() );
            }
            seen();
        }

        ClipboardManager clipboard = app.getSystemService( ClipboardManager.class );
        if( clipboard.hasPrimaryClip() )
        {
            System.out.println( "clipboard: " + clipboard.getPrimaryClip().getItemAt( 0 ).getText() );
        }
        System.out.println( main.isFinishing() ? "app closed" : "app open" );
        return main;
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws Exception
    {
        System.out.println( "shows " + intent.getComponent().getShortClassName() );
        return Robolectric.buildActivity( Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class ), intent ).setup();
    }

    /** Prints the toasts shown since the last call. */
    private static void seen()
    {
        List<Toast> shown = shadowOf( RuntimeEnvironment.getApplication() ).getShownToasts();
        for( Toast toast : shown.subList( toasts, shown.size() ) )
        {
            System.out.println( "toast: " + ReflectionHelpers.getField( Shadow.extract( toast ), "text" ) );
        }
        toasts = shown.size();
    }
}
