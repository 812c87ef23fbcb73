/*
 * Runs the game's calls on ActUpActivity once, in order, as a Robolectric test, and prints what
 * each one did. First it grants whatever the permission check asks for. Then it starts capture
 * with one front camera and answers the consent with OK. Finally it stops, queries the recording
 * and the Movies folder, and shares the video.
 */
package com.elsario.actupcamera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.Arrays;

/**
 * The start: makes the game's calls on ActUpActivity and prints what each did.
 * Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play() throws Exception {
        // Sends Log output, such as CameraUtil's errors, to standard output along with the prints.
        ShadowLog.stream = System.out;
        // One front camera, so it gets id 0.
        Platform.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The player allowed the camera earlier.
        ActUpActivity activity = Platform.launch(CAMERA).get();

        ActUpActivity.checkCameraCapturePermissions();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        System.out.println("checkCameraCapturePermissions asked for " + Arrays.toString(asked));
        // Grants the requested permissions before reporting them, so the result matches what the
        // app holds. The two-element result array expects exactly two permissions to be requested.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(10, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});

        ActUpActivity.startCameraCapture();
        // The surface is created after start, so the preview starts from surfaceCreated.
        Platform.createSurface(activity);
        Platform.answerConsent(activity, Activity.RESULT_OK);
        ShadowMediaRecorder recorder = Platform.recorder(activity);
        // The recorder's output file, read before stop, is the video shared at the end.
        String video = recorder.getOutputPath();
        System.out.println("startCameraCapture: recording " + (recorder.getState() == ShadowMediaRecorder.STATE_RECORDING) + " into " + video);

        ActUpActivity.stopCameraCapture();
        System.out.println("stopCameraCapture: recorder state " + recorder.getState());
        System.out.println("hasRecording: " + ActUpActivity.hasRecording());
        System.out.println("getMoviesDir: " + ActUpActivity.getMoviesDir());
        ActUpActivity.shareFile("My act", video, "video/mp4");
        // The chooser wraps the send intent, which is unwrapped here to print it and its extras.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("shareFile: Share via " + send + " " + send.getExtras());
    }
}
