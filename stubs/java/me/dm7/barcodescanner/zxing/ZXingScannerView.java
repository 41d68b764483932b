// Stand-in for the camera barcode-scanner view of me.dm7 (not served by Maven Central).
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;

public class ZXingScannerView extends View
{
    public interface ResultHandler
    {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;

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
    }

    public void stopCamera()
    {
    }
}
