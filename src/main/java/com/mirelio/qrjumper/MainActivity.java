/*
 * Reads QR codes either from camera images or from one capture of the screen, and opens the text
 * from the first "http" onward with a viewer activity. onCreate registers a local broadcast
 * receiver, starts the foreground service and walks a chain of permission requests that ends in
 * start(), which shows a menu activity. The menu's choice, handled in onActivityResult, leads
 * either to the camera activity, whose images arrive through MyReceiver into g_cameraImage and are
 * polled by myRunnable, or to a media-projection capture copied into a bitmap. Both paths end in
 * ScanAndJump, which tries four rotations with the shared barcode detector and copies any non-URL
 * text to the clipboard.
 */
package com.mirelio.qrjumper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Action of the local broadcast that carries a camera image in the extra "image"; MyReceiver
     * stores that image in g_cameraImage.
     */
    public static final String MESSAGE_DOQRDETECTION = "Do QR detection.";
    private static final int REQUEST_MEDIA_PROJECTION = 1101;
    private static final int REQUEST_IMAGE_CAPTURE = 1102;
    /**
     * Request code for the menu activity; its result carries an int extra where 1 selects the
     * camera, 2 selects screen capture and any other value cancels.
     */
    private static final int REQUEST_MENU = 1103;
    private static final int REQUEST_CAMERA = 1104;
    /**
     * Static so the static MyReceiver can write it; myRunnable reads and clears it, and onResume
     * clears it too.
     */
    private static Bitmap g_cameraImage;
    private MediaProjectionManager mpManager;
    private MediaProjection mProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private int displayWidth;
    private int displayHeight;
    private int screenDensity;
    private Uri mImageUri;
    private ImageView ivScreenShot;
    /**
     * Set while a screen-capture consent request is outstanding so a second menu result does not
     * start another; onStop clears it.
     */
    private boolean busy=false;
    private BarcodeDetector g_detector;
    private Frame g_frame;
    private LocalBroadcastManager mManager;
    private BroadcastReceiver mReceiver;

    final Handler myHandler = new Handler();
    /**
     * Polls on the main looper: ScanAndJump returns false at once while g_cameraImage is null, so
     * each tick either finishes the activity once a URL was found or clears the image and tries
     * again a second later, until onStop removes the callbacks.
     */
    final Runnable myRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if( true == ScanAndJump( g_cameraImage, false ) )
            {
                finish();
            }
            else
            {
                // Nothing usable yet; retry with the next camera image in a second
                g_cameraImage = null;
                myHandler.postDelayed( this, 1000 );
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ivScreenShot = findViewById(R.id.imageView);

        // Limited to QR codes and shared by every ScanAndJump call; onStop releases it.
        g_detector = new BarcodeDetector.Builder( getApplicationContext() )
                                .setBarcodeFormats( Barcode.QR_CODE)
                                .build();

        // Registered for the activity's lifetime and unregistered in onDestroy.
        mManager = LocalBroadcastManager.getInstance( getApplicationContext());
        mReceiver =new MyReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction( MESSAGE_DOQRDETECTION);
        mManager.registerReceiver( mReceiver, intentFilter);

        // Start the foreground service
        Intent i = new Intent( this, myService.class );
        // From Android O a service started this way must call startForeground soon after starting;
        // myService does so in its onCreate.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            getApplicationContext().startForegroundService(i);
        }
        else
        {
            startService(i);
        }

        // Earlier versions also need storage read and write, requested one at a time with request
        // codes 1, 2 and 3 so onRequestPermissionsResult can continue the chain from whichever
        // step was missing.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
        {
            // Only the camera permission is requested here
            if( checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions( new String[]{Manifest.permission.CAMERA},1 );
            }
            else
            {
                start();
            }
        }
        else
        {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions( new String[]{Manifest.permission.CAMERA},1 );
            }
            else
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions( new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
            else
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3 );
            }
            else
            {
                start();
            }
        }
    }

    /**
     * Shows the menu; its answer returns to onActivityResult under REQUEST_MENU.
     */
    private void start()
    {
        Intent i = new Intent( getApplication(), AdDialog.class );
        startActivityForResult( i, REQUEST_MENU);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Each request code continues the chain started in onCreate. Any denial, or an interrupted
        // request with no results, shows a toast and closes the activity.
        switch (requestCode)
        {
            case 3:
                if (0 == grantResults.length || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    showToast("Permission denied.","\u62d2\u5426\u3055\u308c\u307e\u3057\u305f\u3002");
                    finish();
                }
                else
                {
                    start();
                }
                return;
            case 2:
                if (0 == grantResults.length || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    showToast("Permission denied.", "\u62d2\u5426\u3055\u308c\u307e\u3057\u305f\u3002");
                    finish();
                }
                else
                {
                    requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3 );
                }
                return;
            // On Android R and later the camera grant goes straight to start(); earlier versions
            // continue with the read request (code 2), whose grant in turn asks for write (code
            // 3).
            case 1:
                if (0 == grantResults.length || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    showToast("Permission denied.","\u62d2\u5426\u3055\u308c\u307e\u3057\u305f\u3002");
                    finish();
                }
                else
                {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
                    {
                        start();
                    }
                    else
                    {
                        requestPermissions( new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2 );
                    }
                }
                return;
        }
    }

    /**
     * Posts a long toast to the UI thread, so it may be called from any thread. The second text is
     * shown only when the default locale equals Locale.JAPAN exactly; any other locale, including
     * Japanese without a country, gets the first.
     */
    public void showToast(String en, String jp)
    {
        runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(Locale.getDefault().equals(Locale.JAPAN))
                            {
                                Toast.makeText(getApplicationContext(), jp, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), en, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                );
    }

    /**
     * Whenever the activity stops, the scan ends: the detector is released, pending myRunnable
     * retries are dropped and the activity finishes.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        busy=false;
        if(null!=g_detector)
        {
            g_detector.release();
        }
        myHandler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        mManager.unregisterReceiver( mReceiver );
        super.onDestroy();
    }

    /**
     * Discards any image received earlier, so myRunnable only scans images that arrive after the
     * activity resumes.
     */
    @Override
    protected void onResume()
    {
        super .onResume();
        g_cameraImage = null;
    }

    /**
     * Handles three request codes in turn: the menu choice, the camera activity's return, and the
     * screen-capture consent, which mirrors the screen into an ImageReader, takes one frame after
     * a pause, scans it and finishes.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( REQUEST_MENU==requestCode )
        {
            if( RESULT_OK != resultCode )
            {
                showToast("User cancelled.","\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3057\u305f\u3002");
                finish();
            }
            else
            {
                // A missing extra reads as 0 and, like 3 or any unknown value, falls into the
                // default branch and cancels.
                switch( data.getIntExtra( "com.mirelio.qrjumper.MENU", 0 ) )
                {
                    default:
                    case 3:
                        showToast("User cancelled.","\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3057\u305f\u3002");
                        finish();
                        break;

                    case 1:
                        // Scan from the camera
                        Intent i = new Intent(this, Camera2Activity.class);
                        startActivityForResult(i, REQUEST_CAMERA);
                        showToast("Tap screen to focus.","\u753b\u9762\u3092\u30bf\u30c3\u30d7\u3057\u3066\u30d4\u30f3\u30c8\u3092\u5408\u308f\u305b\u3066\u4e0b\u3055\u3044\u3002");
                        // Polling starts at once; early ticks find no image yet and reschedule
                        // themselves.
                        myHandler.post(myRunnable);
                        break;

                    case 2:
                        // Scan a capture of the screen
                        try
                        {
                            Thread.sleep(3000);   // give the menu time to disappear
                        }
                        catch (Exception ex)
                        {

                        }

                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mpManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);

                        // A capture already requested returns here without asking the system
                        // again.
                        if(busy)
                        {
                            return;
                        }

                        if(null != mpManager)
                        {
                            busy = true;
                            // The answer to the system consent dialog comes back under
                            // REQUEST_MEDIA_PROJECTION, handled further down in this method.
                            startActivityForResult( mpManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION );
                            break;
                        }

                        break;
                }
            }
        }

        // Any return from the camera activity, OK or not, closes this activity.
        if( REQUEST_CAMERA == requestCode)
        {
            finish();
        }

        if( REQUEST_MEDIA_PROJECTION == requestCode)
        {
            if(Activity.RESULT_OK == resultCode)
            {
                // mpManager was set in the menu branch before this request was made, so it is
                // non-null here.
                mProjection = mpManager.getMediaProjection(resultCode, data);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                screenDensity = metrics.densityDpi;
                displayWidth = metrics.widthPixels;
                displayHeight = metrics.heightPixels;
                // Reader sized to the display in RGBA_8888 and holding at most two images; the
                // virtual display below renders the mirrored screen into its surface.
                imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 2);
                virtualDisplay = mProjection.createVirtualDisplay( "ScreenCapture"
                                                                ,displayWidth
                                                                ,displayHeight
                                                                ,screenDensity
                                                                ,DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR
                                                                ,imageReader.getSurface()
                                                                ,null
                                                                ,null);

                try
                {
                    Thread.sleep(3000);   // give the virtual display time to produce a frame
                }
                catch (Exception ex)
                {
                }

                // Returns the newest queued frame and drops older ones, or null when none has
                // arrived.
                Image image = imageReader.acquireLatestImage();
                if( null == image )
                {
                    // No frame arrived in time, so there is nothing to scan.
                    virtualDisplay.release();
                    mProjection.stop();
                    imageReader.close();
                    showToast("No URL found.","URL\u304c\u542b\u307e\u308c\u3066\u3044\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                    finish();
                    return;
                }

                final Image.Plane[] planes = image.getPlanes();
                final ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows may be wider than the visible width: width 1080, pixelStride 4 and
                // rowStride 4352 give rowPadding 4352 - 4320 = 32 bytes.
                int rowPadding = rowStride - pixelStride * displayWidth;

                // Widened by rowPadding / pixelStride pixels (32 / 4 = 8, so 1088 wide in that
                // example) so copyPixelsFromBuffer consumes whole padded rows; the padding columns
                // stay at the right edge and are scanned along with the screen.
                final Bitmap bitmap = Bitmap.createBitmap(displayWidth + rowPadding / pixelStride, displayHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // The image, virtual display, projection and reader are released once the pixels
                // have been copied into the bitmap.
                image.close();
                virtualDisplay.release();
                mProjection.stop();
                imageReader.close();

                // The scan result is not used here; the activity finishes just below in either
                // case.
                ivScreenShot.setImageBitmap(bitmap);
                ScanAndJump( bitmap, true );
            }
            else
            {
                Toast.makeText(this, "User cancelled", Toast.LENGTH_LONG).show();
            }

            finish();
        }
    }


    /**
     * Returns the DATA column of the first row for a content URI, or null when the query yields no
     * rows; the query must return a cursor since it is used without a check.
     */
    public static String getPath(Context context, Uri uri)
    {
        Cursor cursor = context.getContentResolver().query( uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null );
        String filePath = cursor.moveToFirst( ) ? cursor.getString( 0 ) : null;
        cursor.close( );
        return filePath;
    }


    /**
     * Scans up to four times, rotating 90 degrees between attempts, and stops after the first
     * attempt that sets ret. Each new raw value is toasted and appended to nonUrlInfo; one
     * containing "http" is opened with ACTION_VIEW and, if that launch succeeds, the activity
     * finishes. ret becomes true once such a value is seen, even if no activity could open it.
     * When ret stays false, any text read goes to the clipboard; in screen-capture mode, reading
     * nothing gives a toast. Returns false for a null bitmap.
     */
    public boolean ScanAndJump(Bitmap pA_bitmap, boolean isSSmode)
    {
        if(null==pA_bitmap)
        {
            return false;
        }
        boolean ret=false;
        String nonUrlInfo = "";
        HashSet<String> seen = new HashSet<>();   // each code is handled once, whatever the rotation
        Bitmap bitmap = pA_bitmap;
        try
        {
            int rotation = 0;   // tries each of the four 90-degree orientations

            do
            {
                g_frame = new Frame.Builder().setBitmap(bitmap).build();
                SparseArray<Barcode> codes = g_detector.detect( g_frame );
                for(int i =0; i < codes.size(); i++ )
                {
                    Barcode code = codes.get(codes.keyAt(i));
                    // Skips values already handled, whether from an earlier rotation or a repeat
                    // within this frame, so a code is not toasted twice.
                    if( !seen.add( code.rawValue ) )
                    {
                        continue;
                    }
                    try
                    {

                        showToast(code.displayValue, code.displayValue);
                        nonUrlInfo = nonUrlInfo + code.displayValue+"\n";

                        // A limit of 2 splits only at the first "http": raw "A:httpB" gives "A:"
                        // and "B", rebuilt below as "httpB". A value without a lowercase "http"
                        // gives one element and is skipped as non-URL.
                        String [] tmp_str = code.rawValue.split("http", 2);

                        if( 2 > tmp_str.length )
                        {
                            continue;
                        }
                        Uri baseUri = Uri.parse("http"+tmp_str[1]);
                        Intent intent = new Intent(Intent.ACTION_VIEW,baseUri);
                        try
                        {
                            startActivity(intent);
                            nonUrlInfo = "";
                            ret = true;
                            finish();
                            // Leaves only the loop over this frame's codes; the do-while then
                            // stops because ret is true.
                            break;
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    catch (Exception ex)
                    {
                        continue;
                    }
                    // Reached only when a URL was found but starting the viewer threw, so ret is
                    // still set and no further rotations are tried.
                    ret = true;
                }

                // Rotate by 90 degrees for the next attempt
                Matrix matrix = new Matrix();
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Rotates about the centre; createBitmap sizes the result to the rotated bounds,
                // so 1080x1920 becomes 1920x1080 for the next attempt.
                matrix.postRotate(90, w / 2, h / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            }
            while(false == ret && 4 > ++rotation);

            if(false==ret)
            {
                // No URL was found
                if ("" != nonUrlInfo )
                {
                    // Some other text was read; hand it over via the clipboard
                    showToast("NON-URL-INFO found. See clipboard.","URL\u3067\u306a\u3044\u60c5\u5831\u304c\u542b\u307e\u308c\u3066\u3044\u305f\u306e\u3067\u30af\u30ea\u30c3\u30d7\u30dc\u30fc\u30c9\u306b\u30b3\u30d4\u30fc\u3057\u307e\u3057\u305f\u3002");
                    ClipboardManager cm = (ClipboardManager)getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
                    if(null!=cm)
                    {
                        cm.setPrimaryClip( ClipData.newPlainText("", nonUrlInfo));
                    }
                }
                else if(isSSmode)
                {
                    showToast("No URL found.","URL\u304c\u542b\u307e\u308c\u3066\u3044\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                }
            }
        } catch(Exception ex)
        {
        }
        return ret;
    }

    /**
     * Static, so it holds no reference to the activity; the bitmap it stores is picked up by
     * myRunnable on its next tick.
     */
    private  static  class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            g_cameraImage = (Bitmap)intent.getExtras().get("image");
        }
    }
}
