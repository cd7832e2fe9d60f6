/*
 * Checks that the QrCodeAndCharge plugin's QrCode action opens CaptureActivity and that a decoded
 * code comes back on the plugin's callback. frameOf draws a real QR code into a synthetic camera
 * preview frame. The test then feeds a blank frame followed by that frame through the shadow
 * camera's preview callback.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.evrera.uaandroid.zxing.android.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class QrScanTest extends AppTestBase {

    /** A 640x480 NV21 preview frame whose Y plane shows a QR code of the text. */
    private static byte[] frameOf(String text) throws Exception {
        // An NV21 frame is a full-size Y plane followed by interleaved chroma at quarter
        // resolution, so 640*480*3/2 gives 460800 bytes.
        int w = 640, h = 480;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[w * h * 3 / 2];
        // 128 is neutral chroma. Only the Y plane is drawn over below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The 400x400 code is centred: (640-400)/2 = 120 across and (480-400)/2 = 40 down.
                // Pixels outside it stay white at 255.
                int qx = x - 120, qy = y - 40;
                boolean dark = qx >= 0 && qy >= 0 && qx < 400 && qy < 400 && qr.get(qx, qy);
                frame[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scannedTextReachesTheCallAndTheScannerCloses() throws Exception {
        // The camera permission is granted before QrCode is called.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startApp();
        Call call = exec("QrCodeAndCharge", "QrCode", "[]");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, started).setup();
        // The camera is read from the scanner's private field so the test can push preview frames
        // into it.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");

        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // An all-zero frame holds no code and must send nothing.
        assertTrue(call.results.isEmpty());
        shadowOf(camera).invokePreviewCallback(frameOf("PILE-0451"));
        // Delivers the result that was posted after decoding.
        idle();

        assertEquals(1, call.results.size());
        assertEquals("PILE-0451", call.lastMessage());
        // After one decoded code, the scanner is finishing.
        assertTrue(scanner.get().isFinishing());
    }
}
