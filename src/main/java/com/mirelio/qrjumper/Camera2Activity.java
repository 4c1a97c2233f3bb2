/*
 * Opens camera zero through camera2 and, once the session is configured, runs a repeating preview
 * request whose only target is a 640x480 JPEG ImageReader, so the reader's frames are both the
 * preview and the scan input. Each frame the reader reports is decoded, shown and broadcast. All
 * camera callbacks, the reader listener and the tap's autofocus capture run on myHandler. mSession
 * and mRequest stay null until onConfigured, so a tap before then lands in its catch. Any failure
 * while opening or configuring ends the screen.
 */
package com.mirelio.qrjumper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Camera scan screen: shows the back camera's picture and hands every frame to MainActivity as a
 * MESSAGE_DOQRDETECTION broadcast with the Bitmap extra "image". A tap starts autofocus; leaving
 * the foreground closes the camera and this screen.
 */
public class Camera2Activity extends Activity implements ImageReader.OnImageAvailableListener
{
    /**
     * Created with the activity on the main thread, so it posts to the main looper, and every
     * callback here may touch the view directly.
     */
    final Handler myHandler = new Handler();
    private ImageView ivPreview;
    private ImageReader imageReader;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    /**
     * Kept after onConfigured so a tap can reuse the same target and AF mode and only add the
     * trigger.
     */
    private CaptureRequest.Builder mRequest;

    /**
     * openCamera needs the CAMERA permission, which this activity does not check; without it, the
     * SecurityException from openCamera is caught at the end of onCreate and the activity
     * finishes.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ivPreview = new ImageView( this );
        setContentView( ivPreview );
        ivPreview.setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // In AUTO mode, focus only runs when triggered, so each tap sends
                                // one capture with AF_TRIGGER_START beside the repeating request.
                                mRequest.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START );
                                mSession.capture( mRequest.build(), null, myHandler );
                            }
                            catch (Exception ex)
                            {
                                // The camera is not ready yet
                            }
                        }
                    }
                );

        // Frames come as small JPEGs, which decode straight into a Bitmap
        imageReader = ImageReader.newInstance( 640, 480, ImageFormat.JPEG, 2 );
        // The listener runs on myHandler, so onImageAvailable runs on the main thread.
        imageReader.setOnImageAvailableListener( this, myHandler );

        CameraManager manager = (CameraManager)getSystemService( CAMERA_SERVICE );
        // With no camera, getCameraIdList()[0] throws ArrayIndexOutOfBoundsException, which the
        // catch below also turns into finish().
        try
        {
            // The first camera is the back one
            manager.openCamera( manager.getCameraIdList()[0], new CameraDevice.StateCallback()
            {
                @Override
                public void onOpened(@NonNull CameraDevice camera)
                {
                    mCamera = camera;
                    try
                    {
                        // The reader's surface is the session's only output, and the request
                        // target below must be one of the session's surfaces.
                        camera.createCaptureSession( Collections.singletonList( imageReader.getSurface() ), new CameraCaptureSession.StateCallback()
                        {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session)
                            {
                                mSession = session;
                                try
                                {
                                    mRequest = mCamera.createCaptureRequest( CameraDevice.TEMPLATE_PREVIEW );
                                    mRequest.addTarget( imageReader.getSurface() );
                                    mRequest.set( CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO );
                                    // Repeats until the session or camera closes; a null callback
                                    // means capture results are not tracked.
                                    session.setRepeatingRequest( mRequest.build(), null, myHandler );
                                }
                                catch (Exception ex)
                                {
                                    // No result is set before finishing on these failure paths, so
                                    // the caller gets RESULT_CANCELED.
                                    finish();
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session)
                            {
                                finish();
                            }
                        }, myHandler );
                    }
                    catch (Exception ex)
                    {
                        finish();
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera)
                {
                    finish();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error)
                {
                    finish();
                }
            }, myHandler );
        }
        catch (Exception ex)
        {
            finish();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader)
    {
        // acquireLatestImage returns only the newest queued frame and drops older ones, so with
        // maxImages 2 a slow decode skips frames instead of stalling the reader; null means
        // nothing new is queued.
        Image image = reader.acquireLatestImage();
        if( null == image )
        {
            return;
        }
        // A JPEG image has a single plane holding the compressed bytes; they are copied out first
        // so the image can be closed at once and its slot freed for the next frame.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get( jpeg );
        image.close();

        Bitmap bitmap = BitmapFactory.decodeByteArray( jpeg, 0, jpeg.length );
        ivPreview.setImageBitmap( bitmap );
        Intent intent = new Intent( MainActivity.MESSAGE_DOQRDETECTION );
        intent.putExtra( "image", bitmap );
        // LocalBroadcastManager delivers later on the main thread, so MainActivity's receiver runs
        // after this method returns.
        LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( intent );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if( null != mCamera )
        {
            // Closing the device also ends its capture session; because the activity then
            // finishes, another scan needs a new Camera2Activity.
            mCamera.close();
        }
        finish();
    }
}
