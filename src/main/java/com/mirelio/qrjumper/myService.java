/*
 * Keeps the app running as a foreground service with an ongoing, minimal-importance notification
 * whose tap opens MainActivity, and holds a partial wake lock while started. onCreate posts the
 * notification through startForeground and schedules a runnable that reschedules itself every 20
 * seconds. onStartCommand replaces the wake lock on each start, and onDestroy removes the runnable
 * and releases the lock.
 */
package com.mirelio.qrjumper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class myService extends Service
{
    private final Handler myHandler = new Handler();
    PowerManager.WakeLock g_wakeLock = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding throws, so the service is used only through startService or
        // startForegroundService, as MainActivity does.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private final Runnable PeriodicNotice  = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every 20 seconds
            myHandler.postDelayed( PeriodicNotice, 20000 );
        }
    };

    public void dispNotice()
    {
        Intent transitionIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across calls,
        // updating it instead of creating another.
        PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, transitionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(pending);
        builder.setSmallIcon(R.drawable.ok);
        builder.setContentTitle("QRJumper");
        // Same locale rule as MainActivity.showToast: the Japanese text only for exactly
        // Locale.JAPAN.
        if(Locale.getDefault().equals(Locale.JAPAN))
        {
            builder.setContentText("QR\u30b3\u30fc\u30c9\u3092\u8aad\u3080");
        }
        else
        {
            builder.setContentText("Scan QR code.");
        }
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setDefaults(0);
        builder.setVibrate(new long[]{0, 1000});
        NotificationManager manager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; minimal importance without sound or badge
        // keeps it quiet.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel( "qrjumper","launch qrjumper", NotificationManager.IMPORTANCE_MIN);
            channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
            channel.setSound( null, null);
            channel.setShowBadge( false );
            manager.createNotificationChannel( channel );
            builder.setChannelId("qrjumper");
        }
        // The drawable id doubles as the notification id; startForeground needs a non-zero id,
        // which a resource id always is.
        startForeground(R.drawable.ok, builder.build());
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public void onCreate()
    {
        dispNotice();
        myHandler.postDelayed( PeriodicNotice, 20000 );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A repeated start releases the previous lock before creating a new one, so this service
        // holds at most one lock.
        if(null != g_wakeLock && g_wakeLock.isHeld())
        {
            g_wakeLock.release();
        }
        PowerManager powerManager = (PowerManager)getSystemService( POWER_SERVICE );
        g_wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "QRJumper::QRJumperWakelockTag" );
        // Acquired without a timeout, so the CPU stays awake until onDestroy releases the lock.
        g_wakeLock.acquire();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        myHandler.removeCallbacks( PeriodicNotice );
        if(null != g_wakeLock)
        {
            g_wakeLock.release();
        }
        super.onDestroy();
    }
}
