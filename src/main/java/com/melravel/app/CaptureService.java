/*
 * Runs one screenshot from consent to hand-off. onStartCommand enters the foreground, turns the
 * consent extras into a MediaProjection and mirrors the screen into an ImageReader through a
 * virtual display. Frames and callbacks arrive on a main-looper Handler. The reader's listener
 * keeps only the first frame, converts it to a Bitmap and calls done. done is the single exit for
 * both success and a missing projection, so it alone tears down the projection, display and
 * foreground state.
 */
package com.melravel.app;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.lzf.easyfloat.EasyFloat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * The foreground service that screen capture needs from Android 10: started by
 * ProjectionPermissionActivity with the consent's result code and data, it goes into the
 * foreground with the "capture" notification, takes the projection, captures one frame, hands it
 * to ShituFloat and shows its window, brings the hidden floating button back, then stops the
 * projection, leaves the foreground and stops itself. A failed capture only brings the button back.
 */
public class CaptureService extends Service {
    /**
     * Both keys are filled by ProjectionPermissionActivity when it starts this service.
     */
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_DATA = "data";
    static final int NOTIFICATION_ID = 1;

    /**
     * The projection and display are held in fields so that done, which runs later from the frame
     * listener, can release them.
     */
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service must be in the foreground before the projection is taken, so this runs
        // first. The overload that declares the media-projection type exists from Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, NotificationUtils.createNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, NotificationUtils.createNotification(this));
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A rejected consent token or a wrong service state surfaces here as an exception and is
        // treated the same as a null projection.
        try {
            projection = manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0),
                    intent.getParcelableExtra(EXTRA_DATA));
        } catch (RuntimeException e) {
            projection = null;
        }
        if (projection == null) {
            // No frame is taken, but done still brings the floating button back and stops the
            // service.
            done(null);
            return START_NOT_STICKY;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Handler handler = new Handler(Looper.getMainLooper());
        // Room for two images lets acquireLatestImage drop an older frame when frames queue up.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireLatestImage();
            if (image == null) {
                return;
            }
            // Detaching the listener means only this frame is processed, and later frames from the
            // display are ignored.
            r.setOnImageAvailableListener(null, null);
            // Created up front so that a failing conversion still hands on a full-size (blank)
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            try {
                Image.Plane plane = image.getPlanes()[0];
                // Rows can be padded past the width. For example, width 1080 with rowStride 4352
                // and 4 bytes per pixel gives 1088 pixels. The padded bitmap is then 1088 wide and
                // is cropped back to 1080.
                int rowPixels = plane.getRowStride() / plane.getPixelStride();
                Bitmap padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888);
                ByteBuffer buffer = plane.getBuffer();
                padded.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
            } catch (RuntimeException e) {
                // A frame whose pixel plane cannot be read stays blank.
            }
            // The image is closed before done releases the display that feeds this reader.
            image.close();
            done(bitmap);
        }, handler);
        // Newer Android versions require a registered callback before createVirtualDisplay. This
        // one reacts to nothing.
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        // The virtual display mirrors the screen at its own size and density straight into the
        // reader's surface.
        display = projection.createVirtualDisplay("shitu_capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        return START_NOT_STICKY;
    }

    /** Hands the capture on (saved as PNG under the cache, and as Base64), shows ShituFloat and stops. */
    private void done(Bitmap bitmap) {
        // The file and the Base64 string come from the same PNG bytes. A failed file write is only
        // logged, and ShituFloat still gets the Base64 and the path.
        if (bitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The millisecond timestamp gives each capture its own file name.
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
        // The button comes back whether or not a frame was captured.
        EasyFloat.show(FloatKeyboard.TAG);
        if (display != null) {
            display.release();
        }
        if (projection != null) {
            projection.stop();
        }
        // Passing true also removes the capture notification.
        stopForeground(true);
        stopSelf();
    }
}
