/*
 * Hosts the Unity player and turns static entry points into work on the single live activity,
 * camera helper and screen recorder. Each static call posts its work to the UI thread and returns
 * at once, so recording and sharing start after the caller resumes. onCreate must run first: it
 * records the instance and builds the CameraUtil and ScreenCapture that later calls use.
 * Lifecycle, activity-result and permission callbacks are forwarded to those helpers, and share
 * wraps a file path into a content Uri offered through a chooser.
 */
package com.elsario.actupcamera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class ActUpActivity extends UnityPlayerActivity {

    private String TAG = "ActUpCamera";

    private CameraUtil m_oCameraUtil;
    private ScreenCapture capture;

    /**
     * Set only by the first onCreate; while it is null every static entry point does nothing and
     * hasRecording returns false.
     */
    private static ActUpActivity instance;

    public static void startCameraCapture() {
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.startRecording();
                }
            });
        }
    }

    public static void stopCameraCapture() {
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.stopRecording();
                }
            });
        }
    }

    public static void checkCameraCapturePermissions() {
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.checkPermissions();
                }
            });
        }
    }

    public static String getMoviesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    public static void shareFile(final String subject , final String filePath , final String fileType)
    {
        if (instance != null) {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance.share(subject, filePath, fileType);
                }
            });
        }
    }

    /**
     * Reads on the caller's thread rather than posting: the flag becomes true when a stop ends a
     * session and false again when the next start begins.
     */
    public static boolean hasRecording() {
        if (instance != null) {
            return instance.capture.isHasRecording();
        }
        return false;
    }

    @Override
    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // A second activity created while one is already stored does not replace it, so static
        // calls keep reaching the first one.
        if (instance == null) {
            instance = this;
        }

        m_oCameraUtil = new CameraUtil();
        m_oCameraUtil.init(this);

        // ScreenCapture.init reads the display density and current permission grants, so it needs
        // the created activity.
        capture = new ScreenCapture();
        capture.init(this);
    }

    public void checkPermissions() {
        capture.checkPermissions();
    }

    public void startRecording() {
        Log.d(TAG, "startRecording");
        // The camera helper starts before screen capture, and stopRecording keeps the same order.
        m_oCameraUtil.start();
        capture.startRecording();
    }

    public void stopRecording() {
        Log.d(TAG, "stopRecording");
        m_oCameraUtil.stop();
        capture.stopRecording();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the camera helper follows pause and resume; a screen recording keeps running across
        // them.
        m_oCameraUtil.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        m_oCameraUtil.onResume();
    }

    @Override
    public void onActivityResult(
            int nRequestCode,
            int nResultCode,
            Intent oIntent) {
        super.onActivityResult(nRequestCode, nResultCode, oIntent);
        // ScreenCapture acts only on its own consent request code and logs any other code as
        // unknown.
        capture.onActivityResult(nRequestCode, nResultCode, oIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant for its request, ScreenCapture refreshes its flags and starts recording
        // straight away.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any held MediaProjection; the camera helper gets no destroy call here.
        capture.onDestroy();
    }

    public void share(final String subject , final String filePath , final String fileType )
    {
        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        // fileType is the MIME type the chooser uses to pick target apps.
        sharingIntent.setType(fileType);

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // The path must lie under a location the provider declares, or getUriForFile throws
        // IllegalArgumentException.
        File screenshot = new File(filePath );
        // The app's FileProvider hands the file on as a content Uri that the receiving app may read.
        Uri screenshotUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", screenshot);

        Log.d(TAG,"File: " + screenshot.toString());
        Log.d(TAG,"URI: " + screenshotUri.toString());
        Log.d(TAG,"File exists? " + screenshot.exists());

     	sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        // Without this flag the receiving app could not open the content Uri.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));

        Log.d(TAG, "Share Image: { uri:" + screenshotUri + " subject:" + subject + " }");
    }

}
