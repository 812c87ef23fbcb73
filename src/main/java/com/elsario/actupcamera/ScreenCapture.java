/*
 * Records the screen to a video file by mirroring the display into a MediaRecorder surface through
 * a MediaProjection. init must run first; it stores the activity, display density, recorder,
 * projection manager and current permission grants. startRecording configures the recorder, then
 * either starts at once or asks the user for capture consent, and onActivityResult finishes the
 * start once consent arrives. stopRecording stops and resets the shared recorder, releases the
 * virtual display and drops the projection, so the next session asks for consent again.
 * isRecording guards both directions, and hasRecording reports whether a finished session exists.
 */
package com.elsario.actupcamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import java.io.IOException;

public class ScreenCapture {
    /**
     * Tags the consent intent so onActivityResult can tell its result apart.
     */
    private static final int REQUEST_CODE = 1000;
    private static final String TAG = "ActUpCamera";

    /**
     * One fixed size serves both the virtual display and the encoder, whatever the real screen
     * size is.
     */
    private static final int DISPLAY_WIDTH  = 720;
    private static final int DISPLAY_HEIGHT = 1280;

    /**
     * Maps display rotation to the orientation hint in degrees, e.g. ROTATION_90 gives 0 and
     * ROTATION_270 gives 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private int mScreenDensity;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private Activity activity;

    /**
     * Set true before consent arrives, so it also covers a start that is still waiting for the
     * user.
     */
    private boolean isRecording = false;
    private boolean hasRecording = false;
    private boolean permittedAudio = false;
    private boolean permittedScreen = false;
    private boolean permittedExtStorage = false;
    /**
     * One recorder is reused across sessions; reset returns it to the idle state so initRecorder
     * can configure it again.
     */
    private MediaRecorder mMediaRecorder;

    public void init(Activity activity) {
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;

        mMediaRecorder = new MediaRecorder();
        mProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        checkPermissionStates();
    }

    private static final int REQUEST_PERMISSIONS = 10;

    /**
     * Only raises the flags on a grant; it does not lower them.
     */
    private void checkPermissionStates() {
        Log.d(TAG, "checking permission states");

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==  PackageManager.PERMISSION_GRANTED) {
            permittedExtStorage = true;
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==  PackageManager.PERMISSION_GRANTED) {
            permittedAudio = true;
        }
    }

    public  boolean isHasRecording(){
        return hasRecording;
    }

    /**
     * Storage permission is required while audio is optional; e.g. without storage the call
     * returns with hasRecording false. isRecording is set before initRecorder so a failed prepare
     * can clear it and skip shareScreen.
     */
    public void startRecording(){
        checkPermissionStates();
        hasRecording = false;
        if(!permittedExtStorage){
            return;
        }

        if (isRecording) {
            return;
        } else {
            isRecording = true;
            initRecorder();
            if (isRecording) {
                shareScreen();
            }
        }
    }

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
     * held; one denial gives -1 and triggers the request.
     */
    public void checkPermissions(){
        final Context context = activity.getApplicationContext();
        final String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO };

        int permCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permCheck += ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);

        if (permCheck != PackageManager.PERMISSION_GRANTED){
            Log.d(TAG,"requesting screencap permissions");
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
        }
    }

    public void onActivityResult(
        int nRequestCode,
        int nResultCode,
        Intent oIntent) {
        if( nRequestCode != REQUEST_CODE )
    	{
    		Log.e( TAG, "Unknown request code: " + nRequestCode );
    		return;
    	}

        // Any result other than OK leaves the capture as it was before the start, so a later start
        // asks for consent again.
        if (nResultCode != Activity.RESULT_OK) {
            Toast.makeText(activity, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show();
            isRecording = false;
            mMediaRecorder.reset();
            return;
        }

        // The virtual display must exist before start so the recorder's surface already receives
        // frames.
        mMediaProjection = mProjectionManager.getMediaProjection(nResultCode, oIntent);
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    public void stopRecording() {

        if(!isRecording) {
            return;
        } else {
            // Marked before stopping so hasRecording reports the finished session.
            this.hasRecording = true;
            isRecording = false;
            mMediaRecorder.stop();
            // Reset lets the next startRecording reconfigure the same recorder instance.
            mMediaRecorder.reset();
            Log.v(TAG, "Stopping Recording");
            stopScreenSharing();
        }
    }

    /**
     * Because each stop drops the projection, every new session after a stop goes through the
     * consent screen and continues in onActivityResult.
     */
    private void shareScreen() {
        if (mMediaProjection == null) {
            activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
            return;
        }
        mVirtualDisplay = createVirtualDisplay();
        mMediaRecorder.start();
    }

    private VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR shows the default display's content, drawn into the recorder's input
        // surface; no callback or handler is passed.
        return mMediaProjection.createVirtualDisplay("MainActivity",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);
    }

    /**
     * MediaRecorder setters must follow the order source, format, output, encoders, then prepare.
     * Audio is set only when microphone permission is held. A failure in prepare is logged and
     * ends the start.
     */
    private void initRecorder() {
        try {
            if(permittedAudio) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            // Every session writes the same video.mp4 path under the app's external files
            // directory.
            mMediaRecorder.setOutputFile(activity.getExternalFilesDir(null) + "/video.mp4");
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            if(permittedAudio) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // Gives a video bitrate of 512,000 bits per second.
            mMediaRecorder.setVideoEncodingBitRate(512 * 1000);
            mMediaRecorder.setVideoFrameRate(30);
            // Rotation is read once here, so the hint fixed at start applies to the whole file;
            // ROTATION_0 gives 90.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATIONS.get(rotation);
            mMediaRecorder.setOrientationHint(orientation);
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing isRecording here stops startRecording from calling shareScreen on an
            // unprepared recorder.
            isRecording = false;
            mMediaRecorder.reset();
        }
    }

    private void stopScreenSharing() {
        // When no display was created, the projection is left as it is.
        if (mVirtualDisplay == null) {
            return;
        }
        mVirtualDisplay.release();
        destroyMediaProjection();
    }

    public void onDestroy() {
        destroyMediaProjection();
    }

    /**
     * Does nothing when no projection is held, so repeated calls from stop and destroy are
     * tolerated.
     */
    private void destroyMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        Log.i(TAG, "MediaProjection Stopped");
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "request callback granted!");
                    // Flags are refreshed before startRecording, which rechecks them anyway, so a
                    // grant leads straight into a recording.
                    checkPermissionStates();
                    startRecording();
                }
                return;
            }
        }
    }
}
