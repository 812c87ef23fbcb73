/*
 * Tests CameraUtil through ActUpActivity's static calls. They read its private camera by
 * reflection, add device cameras through Platform, and fire the preview view's surfaceCreated
 * callbacks by hand to control whether the surface is created before or after the camera opens.
 * The tests cover which camera is chosen, the preview display and visibility, release on stop and
 * pause, reopening on resume, and the paths with no camera and no permission.
 */
package com.elsario.actupcamera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

    private static Camera camera(Activity activity) throws Exception {
        // Looks up the fields by name, so renaming m_oCameraUtil or camera makes these tests fail
        // at run time.
        return (Camera) Platform.field(Platform.field(activity, "m_oCameraUtil"), "camera");
    }

    @Test
    public void previewsTheFrontCameraInTheAddedViewUntilStopped() throws Exception {
        // The back camera gets id 0 and the front camera id 1, so opening id 1 shows the front
        // camera was chosen.
        Platform.addCamera(CAMERA_FACING_BACK);
        Platform.addCamera(CAMERA_FACING_FRONT);
        ActUpActivity activity = Platform.launch(CAMERA).get();

        ActUpActivity.startCameraCapture();
        // The surface is created after the camera opened, so the preview must start from
        // surfaceCreated.
        SurfaceView view = Platform.createSurface(activity);

        Camera camera = camera(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(view.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertEquals(View.VISIBLE, view.getVisibility());

        ActUpActivity.stopCameraCapture();

        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeReopensItOnlyAfterAStart() throws Exception {
        Platform.addCamera(CAMERA_FACING_BACK);
        ActivityController<ActUpActivity> controller = Platform.launch(CAMERA);
        // The surface is ready but no capture has started, so pausing and resuming must leave the
        // camera null.
        Platform.createSurface(controller.get());
        controller.pause().resume();
        assertNull(camera(controller.get()));

        ActUpActivity.startCameraCapture();
        Camera before = camera(controller.get());
        controller.pause();
        // The camera is released on pause even though capture is still running.
        assertTrue(shadowOf(before).isReleased());

        controller.resume();
        // Resume opens a new camera, and since the surface is still ready, the preview starts at
        // once.
        assertTrue(shadowOf(camera(controller.get())).isPreviewing());
    }

    @Test
    public void withoutACameraTheErrorIsShownAndTheScreenIsStillRecorded() throws Exception {
        // No camera is added, so zero cameras exist and openCamera takes its error path.
        ActUpActivity activity = Platform.launch(CAMERA, WRITE_EXTERNAL_STORAGE).get();

        ActUpActivity.startCameraCapture();

        assertEquals(activity.getString(R.string.camera_error), ShadowToast.getTextOfLatestToast());
        // The screen recording still reaches the consent request.
        assertTrue(Platform.answerConsent(activity, RESULT_OK));
    }

    @Test
    public void withoutTheCameraPermissionItIsAskedFor() throws Exception {
        Platform.addCamera(CAMERA_FACING_BACK);
        // Launched with no permissions, so start asks for the camera permission and opens nothing.
        ActUpActivity activity = Platform.launch().get();

        ActUpActivity.startCameraCapture();

        assertEquals(activity.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(camera(activity));
    }
}
