package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

/**
 * Stand-in for Google Play services' vision BarcodeDetector, which no reachable registry serves:
 * it hands decoding on to ZXing and reads every QR code in a frame, the one format the app asks
 * for.
 */
public class BarcodeDetector
{
    private final QRCodeMultiReader reader = new QRCodeMultiReader();

    public SparseArray<Barcode> detect(Frame frame)
    {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels( pixels, 0, width, 0, 0, width, height );

        SparseArray<Barcode> codes = new SparseArray<>();
        try
        {
            for( Result result : reader.decodeMultiple( new BinaryBitmap( new HybridBinarizer( new RGBLuminanceSource( width, height, pixels ) ) ) ) )
            {
                Barcode code = new Barcode();
                code.rawValue = result.getText();
                code.displayValue = result.getText();
                codes.append( codes.size(), code );
            }
        }
        catch( NotFoundException ex )
        {
            // No QR code in the frame: the array stays empty
        }
        return codes;
    }

    public void release()
    {
    }

    public static class Builder
    {
        public Builder(Context context)
        {
        }

        public Builder setBarcodeFormats(int formats)
        {
            return this;
        }

        public BarcodeDetector build()
        {
            return new BarcodeDetector();
        }
    }
}
