/*
 * Shows a camera preview in a small view in the top end corner of the activity, over the content
 * already there. init must run first, because every other method uses the activity and view it
 * stores. The camera opening and the view's surface being created can happen in either order.
 * openCamera starts the preview if the surface already exists, and surfaceCreated starts it if a
 * camera is already open. running remembers that start opened a camera, so onResume can reopen the
 * camera that onPause released; stop clears it.
 */
package com.elsario.actupcamera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the front camera's preview in a corner over the game while the screen is recorded, so the
 * recording films the player as well.
 */
public class CameraUtil {
    /**
     * Log tag for the open and preview failures that are caught below.
     */
    private static final String TAG = "ActUpCamera";
    /**
     * Request code passed with the camera permission request, to tell its result apart in the
     * activity's callback.
     */
    private static final int REQUEST_CAMERA = 11;

    /**
     * Layout size of the preview view, in pixels.
     */
    private static final int PREVIEW_WIDTH  = 240;
    private static final int PREVIEW_HEIGHT = 320;

    /**
     * Set by init; null until then.
     */
    private Activity activity;
    private SurfaceView preview;
    /**
     * Non-null only between a successful open and releaseCamera.
     */
    private Camera camera;

    /**
     * running survives a pause, so resume knows to open the camera again; surfaceReady tells
     * whether the preview can start now or must wait for surfaceCreated.
     */
    private boolean running = false;
    private boolean surfaceReady = false;

    public void init(Activity activity) {
        this.activity = activity;
        preview = new SurfaceView(activity);
        // Places this surface above other surface views in the window, such as the game's, so the
        // preview is not hidden behind them.
        preview.setZOrderMediaOverlay(true);
        // Kept hidden until a camera opens, so no empty box shows.
        preview.setVisibility(View.GONE);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // If the camera opened before the surface existed, the preview is started here
                // instead of in openCamera.
                surfaceReady = true;
                if (camera != null) {
                    startPreview();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The camera stays open, so if the surface comes back, surfaceCreated restarts the
                // preview on it.
                surfaceReady = false;
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        });
        // TOP | END puts the view in the upper corner on the end side: the right side in
        // left-to-right layouts.
        activity.addContentView(preview, new FrameLayout.LayoutParams(
                PREVIEW_WIDTH, PREVIEW_HEIGHT, Gravity.TOP | Gravity.END));
    }

    /**
     * Without the camera permission it is asked for and nothing opens; the screen is recorded all
     * the same.
     */
    public void start() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.camera_permission, Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            // running is left as it was, so a resume does not open the camera because of this
            // call.
            return;
        }
        // running is true only when a camera actually opened.
        running = openCamera();
    }

    public void stop() {
        // Cleared before the release, so a later onResume does not reopen the camera.
        running = false;
        releaseCamera();
        preview.setVisibility(View.GONE);
    }

    public void onPause() {
        // running is kept, so onResume knows to reopen the camera.
        releaseCamera();
    }

    public void onResume() {
        if (running) {
            // The result is ignored: on failure a toast is shown, running stays true, and the next
            // resume tries again.
            openCamera();
        }
    }

    private boolean openCamera() {
        try {
            // With zero cameras, camera becomes null and the error toast follows. If open throws,
            // camera keeps its old value, which is null after a release.
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open(frontCameraId()) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
        }
        if (camera == null) {
            Toast.makeText(activity, R.string.camera_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Showing the view lets its surface be created. If the surface is not ready yet,
        // surfaceCreated starts the preview later.
        preview.setVisibility(View.VISIBLE);
        if (surfaceReady) {
            startPreview();
        }
        return true;
    }

    /**
     * The first front-facing camera, else camera 0.
     */
    private int frontCameraId() {
        // One info object is refilled for each camera id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // For example, with cameras added as back then front, the loop returns 1; with only a back
        // camera it returns 0.
        return 0;
    }

    /**
     * Needs a non-null camera, which both callers check. On IOException the preview does not start
     * and the view stays visible but empty.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Camera preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // camera is nulled after release, so a second call does nothing and surfaceCreated
            // never uses a released camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
