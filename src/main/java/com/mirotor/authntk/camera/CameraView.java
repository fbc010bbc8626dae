/*
 * CameraView is a SurfaceView that starts the given camera's preview once its surface exists. The
 * constructor registers the view as its own holder callback. On surface creation it binds the
 * camera to the holder and starts the preview. An IOException from binding is only logged, so the
 * view then stays blank. The other two callbacks do nothing.
 */
package com.mirotor.authntk.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the given camera's preview on this view's surface once the surface exists.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = CameraView.class.getSimpleName();

    private final Camera camera;

    public CameraView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The camera needs a display surface before startPreview, so these two calls must stay
            // in this order.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
