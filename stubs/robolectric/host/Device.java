package host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowNativeImageReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the camera and the screen, devices that this host lacks (Robolectric shadows, named
 * in robolectric.properties). Both show one picture: a QR code of the run's text on a blank white
 * field, or the blank field alone. A capture session's repeating request and a media projection's
 * virtual display show it on their target surfaces; an ImageReader behind such a surface then
 * returns it as its frames, in the reader's size and format.
 */
public class Device
{
    /** The text of the QR code that the camera and the screen show; null or empty: none. */
    public static String qr;

    private static final Set<Surface> showing = new HashSet<>();

    /** Queues a frame on the surface, as a device does; the reader's listener hears of it. */
    static void show(Surface surface)
    {
        showing.add( surface );
        surface.unlockCanvasAndPost( surface.lockCanvas( null ) );
    }

    static Bitmap picture(int width, int height) throws Exception
    {
        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        bitmap.eraseColor( Color.WHITE );
        if( null != qr && !qr.isEmpty() )
        {
            int size = Math.min( width, height ) / 2;
            BitMatrix matrix = new QRCodeWriter().encode( qr, BarcodeFormat.QR_CODE, size, size );
            int[] pixels = new int[size * size];
            for( int i = 0; i < pixels.length; i++ )
            {
                pixels[i] = matrix.get( i % size, i / size ) ? Color.BLACK : Color.WHITE;
            }
            bitmap.setPixels( pixels, 0, size, (width - size) / 2, (height - size) / 2, size, size );
        }
        return bitmap;
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Camera extends ShadowCameraCaptureSessionImpl
    {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
        {
            for( Surface surface : request.getTargets() )
            {
                show( surface );
            }
            return 1;
        }
    }

    @Implements(MediaProjectionManager.class)
    public static class Screen
    {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData)
        {
            return Shadow.newInstanceOf( MediaProjection.class );
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection
    {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler)
        {
            show( surface );
            return Shadow.newInstanceOf( VirtualDisplay.class );
        }

        @Implementation
        protected void stop()
        {
        }
    }

    /** Robolectric's native reader, for its surface and listener, but with frames to acquire. */
    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class Reader extends ShadowNativeImageReader
    {
        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() throws Exception
        {
            return showing.contains( reader.getSurface() ) ? new Frame( reader ) : null;
        }
    }

    /** One frame of the picture: JPEG bytes, or RGBA rows padded past the width as on devices. */
    static class Frame extends Image
    {
        private final ImageReader reader;
        private final ByteBuffer buffer;
        private final int rowStride;

        Frame(ImageReader reader) throws Exception
        {
            this.reader = reader;
            Bitmap picture = picture( reader.getWidth(), reader.getHeight() );
            if( ImageFormat.JPEG == reader.getImageFormat() )
            {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                picture.compress( Bitmap.CompressFormat.JPEG, 100, jpeg );
                buffer = ByteBuffer.wrap( jpeg.toByteArray() );
                rowStride = 0;
            }
            else
            {
                Bitmap padded = Bitmap.createBitmap( reader.getWidth() + 16, reader.getHeight(), Bitmap.Config.ARGB_8888 );
                new Canvas( padded ).drawBitmap( picture, 0, 0, null );
                buffer = ByteBuffer.allocate( padded.getByteCount() );
                padded.copyPixelsToBuffer( buffer );
                buffer.rewind();
                rowStride = padded.getRowBytes();
            }
        }

        @Override
        public Plane[] getPlanes()
        {
            return new Plane[]
                    {
                        new Plane()
                        {
                            @Override
                            public int getRowStride()
                            {
                                return rowStride;
                            }

                            @Override
                            public int getPixelStride()
                            {
                                return 0 == rowStride ? 0 : 4;
                            }

                            @Override
                            public ByteBuffer getBuffer()
                            {
                                return buffer;
                            }
                        }
                    };
        }

        @Override
        public int getFormat()
        {
            return reader.getImageFormat();
        }

        @Override
        public int getWidth()
        {
            return reader.getWidth();
        }

        @Override
        public int getHeight()
        {
            return reader.getHeight();
        }

        @Override
        public long getTimestamp()
        {
            return 0;
        }

        @Override
        public int getTransform()
        {
            return 0;
        }

        @Override
        public int getScalingMode()
        {
            return 0;
        }

        @Override
        public void close()
        {
        }
    }
}
