package com.elsario.actupcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Plays Android and the user around the app, for the tests and the example. */
final class Platform {
    /** The calls the app made on the projection that the consent handed it. */
    static final List<String> projectionCalls = new ArrayList<>();

    static ActivityController<ActUpActivity> launch(String... granted) throws Exception {
        // Robolectric keeps statics between tests.
        Field instance = ActUpActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A device demands a projection callback only from targetSdk 34 on.
        AppCompatCallbacks.install(new long[]{269849258L}, new long[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        projectionCalls.clear();
        // On a device the app's files and the Movies folder lie in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(ActUpActivity.getMoviesDir()).getParentFile().toPath());
        return Robolectric.buildActivity(ActUpActivity.class).setup();
    }

    /** Gives the device one more camera, facing that way, numbered in the order added. */
    static void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The new id is the current count, so the cameras get ids 0, 1 and so on.
        ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), info);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static ShadowMediaRecorder recorder(ActUpActivity activity) throws Exception {
        // Reaches the recorder through private field names, which must match the app.
        return shadowOf((MediaRecorder) field(field(activity, "capture"), "mMediaRecorder"));
    }

    /** The camera preview view, once its surface is created. */
    static SurfaceView createSurface(Activity activity) {
        // Relies on the preview being the first child of the content frame.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric creates no real surface, so the callbacks are run by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return view;
    }

    /** Answers the consent, passing over the other dialogs; false when none was asked. */
    static boolean answerConsent(Activity activity, int result) {
        // Other dialogs started for a result, such as permission requests, are skipped until one
        // matches the consent intent.
        Intent consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
            if (asked == null) {
                return false;
            }
        } while (!asked.intent.filterEquals(consent));
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    projectionCalls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    // A proxy may not return null for a primitive type, so boolean calls get true
                    // and int calls get 0.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
                });
        // queryLocalInterface hands back the proxy, so the projection is used in process without
        // any IPC.
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        // The result is answered with the intent that was asked, as the app receives it.
        shadowOf(activity).receiveResult(asked.intent, result, data);
        return true;
    }
}
