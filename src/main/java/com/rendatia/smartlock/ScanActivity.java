/*
 * Locks the screen to portrait, fills it with a barcode view built in code, and asks that view for
 * one decode whose callback sets the result and finishes. The camera preview follows the
 * lifecycle: onResume calls passwordProtect and then resumes the view, and onPause pauses it, so
 * barcodeView must already be set in onCreate.
 */
package com.rendatia.smartlock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Scans one QR code with the camera and returns its text as the "qrCode" extra with RESULT_OK.
 * Going back returns RESULT_CANCELED.
 */
public class ScanActivity extends BaseActivity {
    private static final String TAG = "ScanActivity";
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        // decodeSingle reports one result, so the result is set and finish runs once; the
        // candidate points are ignored.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                Log.d(TAG, "barcodeResult");
                Intent intent = new Intent();
                intent.putExtra("qrCode", result.getText());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        passwordProtect(this);
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the camera while another screen is in front; onResume starts it again.
        barcodeView.pause();
    }
}
