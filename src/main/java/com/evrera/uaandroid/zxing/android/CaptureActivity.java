/*
 * Scans QR codes from the camera preview. The camera is opened in onResume and released in
 * onPause, while the preview surface arrives separately through the SurfaceHolder callbacks.
 * Preview needs both, so it starts from whichever of onResume or surfaceCreated comes second. Each
 * frame is decoded by zxing on the preview callback; the first success sets decoded, posts a
 * QRCodeEvent and finishes.
 */
package com.evrera.uaandroid.zxing.android;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydevel.QrCodeAndCharge.QRCodeEvent;
import com.evrera.uaandroid.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * 二维码扫描：相机预览帧交给zxing识别，识别成功后发送QRCodeEvent并关闭
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Frames can still arrive after a success and before finish takes effect; this flag keeps them
     * from posting a second event.
     */
    private boolean decoded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no argument opens the first back-facing camera. It is reopened on
        // every resume because onPause releases it.
        camera = Camera.open();
        // This rotates only the on-screen preview. The byte data passed to onPreviewFrame stays
        // unrotated.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder makes the next onResume wait for surfaceCreated instead of starting
        // preview on a surface that is gone.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoded) {
            return;
        }
        // The whole frame is used as luminance with no crop (left and top 0) and no mirroring.
        // PlanarYUVLuminanceSource reads the leading Y plane of the preview data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            decoded = true;
            EventBus.getDefault().post(new QRCodeEvent(result.getText()));
            finish();
        } catch (ReaderException e) {
            // 本帧未识别到二维码，继续等待下一帧
        } finally {
            // The reader is reset after every attempt, whether it succeeded or failed.
            reader.reset();
        }
    }
}
