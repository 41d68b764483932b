// Stand-in for the camera barcode-scanner view of me.dm7 (not served by Maven Central). There is no
// camera: the camera frame is the image file named by the system property vce3d.qrcode.image, which
// startCamera decodes with zxing core and hands to the result handler. No file, or no code in it,
// is a camera that sees no code.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ZXingScannerView extends View
{
    public static final String IMAGE = "vce3d.qrcode.image";

    public interface ResultHandler
    {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean started;

    public ZXingScannerView(Context context)
    {
        super(context);
    }

    public void setResultHandler(ResultHandler handler)
    {
        resultHandler = handler;
    }

    public void startCamera()
    {
        started = true;
        String file = System.getProperty(IMAGE);
        Bitmap frame = file == null ? null : BitmapFactory.decodeFile(file);
        if (frame == null)
        {
            Log.w("ZXingScannerView", "No camera frame: " + IMAGE + "=" + file);
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        final Result result;
        try
        {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        }
        catch (Exception e)
        {
            Log.w("ZXingScannerView", "No code in " + file);
            return;
        }
        // A camera reports on the main thread, while it runs
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (started && resultHandler != null)
                {
                    resultHandler.handleResult(result);
                }
            }
        });
    }

    public void stopCamera()
    {
        started = false;
    }
}
