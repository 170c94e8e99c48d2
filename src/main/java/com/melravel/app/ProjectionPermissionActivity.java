package com.melravel.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.lzf.easyfloat.EasyFloat;

/**
 * Started by the float's jietu_fenxi button: asks for screen-capture consent. A granted consent
 * starts CaptureService with the result, which captures the frame; a refused one only brings the
 * hidden floating button back. Either way it finishes.
 */
public class ProjectionPermissionActivity extends Activity {
    static final int REQUEST_CAPTURE = 1001;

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
        if (resultCode == RESULT_OK) {
            ContextCompat.startForegroundService(this, new Intent(this, CaptureService.class)
                    .putExtra(CaptureService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(CaptureService.EXTRA_DATA, data));
        } else {
            EasyFloat.show(FloatKeyboard.TAG);
        }
        finish();
    }
}
