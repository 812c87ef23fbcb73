/*
 * Robolectric tests of ActUpActivity's static entry points, called the way the game calls them.
 * Each test launches through Platform, which clears the static instance and sets the granted
 * permissions. The tests then answer the permission and consent requests by hand and check the
 * recorder state, the requested permissions, toasts, started intents and the calls made on the
 * projection.
 */
package com.elsario.actupcamera;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActUpActivityTest {
    /**
     * Order matters: assertArrayEquals expects the permissions to be requested in exactly this
     * order.
     */
    private static final String[] BOTH = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};

    @Test
    public void staticCallsReachTheFirstActivity() throws Exception {
        // Only this activity is launched through Platform, which resets the static instance first.
        ActUpActivity first = Platform.launch(WRITE_EXTERNAL_STORAGE).get();
        // Built directly, without clearing the instance, so the static calls below still go to the
        // first activity.
        ActUpActivity second = Robolectric.buildActivity(ActUpActivity.class).setup().get();

        ActUpActivity.startCameraCapture();

        // startCameraCapture alone, before any consent is answered, leaves the first activity's
        // recorder prepared and the second one untouched.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, Platform.recorder(first).getState());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, Platform.recorder(second).getState());
    }

    @Test
    public void moviesDirIsThePublicMoviesFolder() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(),
                ActUpActivity.getMoviesDir());
    }

    @Test
    public void shareFileOffersThePathThroughAChooser() throws Exception {
        ActUpActivity activity = Platform.launch().get();

        File video = new File(ActUpActivity.getMoviesDir(), "act.mp4");
        // A single byte 7 is written, so reading the shared stream back proves it leads to this
        // file's content.
        Files.write(video.toPath(), new byte[]{7});

        ActUpActivity.shareFile("My act", video.getPath(), "video/mp4");

        // Sharing is expected to start a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertEquals("My act", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must resolve through the content resolver to the written file: its first
        // byte reads as 7.
        assertEquals(7, activity.getContentResolver().openInputStream(stream).read());
    }

    @Test
    public void resultOfAnotherRequestLeavesTheCaptureAlone() throws Exception {
        ActUpActivity activity = Platform.launch(WRITE_EXTERNAL_STORAGE).get();
        ActUpActivity.startCameraCapture();

        // Request code 7 is not the consent request's, so no denial toast may appear, and the
        // consent must still be pending and answerable.
        activity.onActivityResult(7, RESULT_CANCELED, null);

        assertFalse(ShadowToast.showedToast("Screen Cast Permission Denied"));
        assertTrue(Platform.answerConsent(activity, RESULT_OK));
    }

    @Test
    public void permissionsAreAskedUntilHeldAndBothGrantedStartTheRecording() throws Exception {
        ActUpActivity activity = Platform.launch(WRITE_EXTERNAL_STORAGE).get();
        ActUpActivity.checkCameraCapturePermissions();
        assertArrayEquals(BOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // With one of the two permissions denied, no consent may be asked for.
        activity.onRequestPermissionsResult(10, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertFalse(Platform.answerConsent(activity, RESULT_OK));
        // The permissions are granted in the app first, so the repeated result matches what the
        // activity actually holds.
        shadowOf(activity.getApplication()).grantPermissions(BOTH);
        activity.onRequestPermissionsResult(10, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(Platform.answerConsent(activity, RESULT_OK));

        // A fresh launch with both permissions held: the check must request nothing.
        activity = Platform.launch(BOTH).get();
        ActUpActivity.checkCameraCapturePermissions();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void destroyWhileRecordingStopsTheProjection() throws Exception {
        ActivityController<ActUpActivity> controller = Platform.launch(WRITE_EXTERNAL_STORAGE);
        ActUpActivity.startCameraCapture();
        Platform.answerConsent(controller.get(), RESULT_OK);
        // projectionCalls records the method names the app calls on the proxy projection that
        // answerConsent hands over.
        assertFalse(Platform.projectionCalls.contains("stop"));

        controller.pause().stop().destroy();

        assertTrue(Platform.projectionCalls.contains("stop"));
    }
}
