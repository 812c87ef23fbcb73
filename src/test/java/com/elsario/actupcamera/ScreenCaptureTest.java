/*
 * Tests ActUpActivity's screen recording through Robolectric's MediaRecorder shadow and the proxy
 * projection from Platform.answerConsent. They check the recorder's settings and state before and
 * after stop, the orientation hint for two display rotations, the audio source with and without
 * the mic permission, and the denial toast. They also check that a refused consent is asked again
 * and that nothing is asked without storage permission.
 */
package com.elsario.actupcamera;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {

    /** Keeps the orientation hint, which ShadowMediaRecorder does not. */
    @Implements(MediaRecorder.class)
    public static class HintRecorder extends ShadowMediaRecorder {
        /**
         * Static, because Robolectric creates the shadow instances; it holds the last hint set by
         * any recorder in the test.
         */
        static int hint;

        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
        }
    }

    @Test
    public void recordsTheScreenAfterConsentUntilStopped() throws Exception {
        ActUpActivity activity = Platform.launch(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO).get();
        ShadowMediaRecorder recorder = Platform.recorder(activity);

        ActUpActivity.startCameraCapture();
        assertTrue(Platform.answerConsent(activity, RESULT_OK));

        // Once consent is given the recorder is recording, but hasRecording stays false until
        // stop.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Expected output: video.mp4 in the app's external files folder, with mic audio, at 720
        // wide by 1280 high.
        assertEquals(activity.getExternalFilesDir(null) + "/video.mp4", recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
        assertFalse(ActUpActivity.hasRecording());

        ActUpActivity.stopCameraCapture();

        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        // Stopping must also stop the projection and leave a recording behind.
        assertTrue(Platform.projectionCalls.contains("stop"));
        assertTrue(ActUpActivity.hasRecording());
    }

    @Test
    @Config(shadows = HintRecorder.class)
    public void hintFollowsTheRotationAndNoAudioWithoutTheMic() throws Exception {
        ActUpActivity activity = Platform.launch(WRITE_EXTERNAL_STORAGE).get();
        ActUpActivity.startCameraCapture();
        // At the default display rotation the expected hint is 90; without the mic permission, the
        // audio source stays 0.
        assertEquals(90, HintRecorder.hint);
        assertEquals(0, Platform.recorder(activity).getAudioSource());

        // With the display turned to ROTATION_90, a new launch and start must set the hint to 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Relaunching resets the static instance, so the next start acts on the new activity.
        Platform.launch(WRITE_EXTERNAL_STORAGE);
        ActUpActivity.startCameraCapture();
        assertEquals(0, HintRecorder.hint);
    }

    @Test
    public void refusedConsentLeavesNoRecordingAndIsAskedAgain() throws Exception {
        ActUpActivity activity = Platform.launch(WRITE_EXTERNAL_STORAGE).get();
        ActUpActivity.startCameraCapture();

        assertTrue(Platform.answerConsent(activity, RESULT_CANCELED));
        // A refused consent shows the denial toast, and stopping afterwards leaves no recording.
        assertTrue(ShadowToast.showedToast("Screen Cast Permission Denied"));
        ActUpActivity.stopCameraCapture();
        assertFalse(ActUpActivity.hasRecording());

        // After the refusal, a new start must ask for consent again.
        ActUpActivity.startCameraCapture();
        assertTrue(Platform.answerConsent(activity, RESULT_OK));
    }

    @Test
    public void withoutStoragePermissionStartAsksNothing() throws Exception {
        ActUpActivity activity = Platform.launch(RECORD_AUDIO).get();

        ActUpActivity.startCameraCapture();

        // Without storage permission, start asks no consent and the recorder stays in its initial
        // state.
        assertFalse(Platform.answerConsent(activity, RESULT_OK));
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, Platform.recorder(activity).getState());
    }
}
