package com.melravel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.lzf.easyfloat.EasyFloat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Started by the float's jietu_fenxi button: asks for screen-capture consent, captures one frame
 * of the screen, hands it to ShituFloat and shows its window, brings the hidden floating button
 * back and finishes. A refused or failed capture only brings the button back.
 */
public class ProjectionPermissionActivity extends Activity {
    static final int REQUEST_CAPTURE = 1001;

    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            projection = resultCode == RESULT_OK ? manager.getMediaProjection(resultCode, data) : null;
        } catch (RuntimeException e) {
            projection = null;
        }
        if (projection == null) {
            done(null);
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Handler handler = new Handler(Looper.getMainLooper());
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireLatestImage();
            if (image == null) {
                return;
            }
            r.setOnImageAvailableListener(null, null);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                Image.Plane plane = image.getPlanes()[0];
                int rowPixels = plane.getRowStride() / plane.getPixelStride();
                Bitmap padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888);
                ByteBuffer buffer = plane.getBuffer();
                padded.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
            } catch (RuntimeException e) {
                // A frame without pixel planes (a host without display buffers) stays blank.
            }
            image.close();
            done(bitmap);
        }, handler);
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        display = projection.createVirtualDisplay("shitu_capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
    }

    /** Hands the capture on (saved as PNG under the cache, and as Base64) and shows ShituFloat. */
    private void done(Bitmap bitmap) {
        if (display != null) {
            display.release();
        }
        if (projection != null) {
            projection.stop();
        }
        if (bitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            File file = new File(getCacheDir(), "shitu_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(png.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ShituFloat shituFloat = ShituFloat.getInstance(this, null);
            shituFloat.setPicBitmap(bitmap);
            shituFloat.setPicBase64(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            shituFloat.setPicPath(file.getAbsolutePath());
            shituFloat.setWidth(bitmap.getWidth());
            shituFloat.setHeight(bitmap.getHeight());
            shituFloat.show();
        }
        EasyFloat.show(FloatKeyboard.TAG);
        finish();
    }
}
