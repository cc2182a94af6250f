/*
 * Camera preview view that runs zxing's QRCodeReader on every preview frame and reports each
 * successful decode to a QrScannerListener. The preview starts only once the camera is open
 * (through start) and the SurfaceView's surface exists (through surfaceCreated). The camera field
 * and surfaceReady record these two events, and whichever comes second calls startPreview. A
 * camera that fails to open or to show ends in onCancel. stop releases the camera and is the
 * counterpart of start.
 */
package com.obvivik.fastfiletransfer.qr;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Camera preview with a hint below it. Each preview frame is decoded with zxing; every QR code
 * found goes to the listener on the main thread. onCancel comes when the camera cannot be used.
 */
public class QrScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * onCancel means the camera could not be opened or previewed; onBarcodeScanned carries the
     * text decoded from a single frame.
     */
    public interface QrScannerListener {
        void onCancel();

        void onBarcodeScanned(Barcode barcode);
    }

    private final SurfaceView preview;
    private final TextView hint;
    private final QRCodeReader reader = new QRCodeReader();
    private QrScannerListener listener;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; start reads it to decide whether
     * startPreview can run now.
     */
    private boolean surfaceReady;

    public QrScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        hint = new TextView(context);
        addView(hint, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setListener(QrScannerListener listener) {
        this.listener = listener;
    }

    public void setHint(String text) {
        hint.setText(text);
    }

    /**
     * Opens the back camera; frames are decoded from then on, the preview shows once the surface
     * is there.
     */
    public void start() {
        try {
            // Camera.open picks the first back-facing camera and returns null when there is none;
            // a camera already in use throws RuntimeException, which is handled the same way as
            // null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            // The listener must be set before start, because it is called here without a null
            // check.
            listener.onCancel();
            return;
        }
        // The preview is turned 90 degrees in portrait and 0 otherwise; this rotates only the
        // displayed preview, not the frame bytes passed to onPreviewFrame.
        camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        camera.setPreviewCallback(this);
        if (surfaceReady)
            startPreview();
    }

    public void stop() {
        if (camera != null) {
            // The callback is cleared before release so that no frame reaches onPreviewFrame for a
            // released camera; with no camera open, stop does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            // The camera is released before onCancel, so after the callback no camera is held.
            stop();
            listener.onCancel();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // NV21: the first width * height bytes are the luminance plane zxing reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Decodes the whole frame, unrotated; a frame with no readable QR code throws
        // ReaderException, which covers not-found, checksum and format failures.
        try {
            Barcode barcode = new Barcode();
            barcode.rawValue = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            // Called for every frame that decodes, so a code held in view is reported again on
            // each such frame.
            listener.onBarcodeScanned(barcode);
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            // Resets the reader after every attempt, whether it hit or missed, so each frame
            // starts with a fresh state.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Stops the preview but keeps the camera open; a new surface restarts the preview through
        // surfaceCreated.
        if (camera != null)
            camera.stopPreview();
    }
}
