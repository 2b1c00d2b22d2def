package com.elvidor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Does the host app's part under Robolectric: builds the context and gets the module from
 * MediaRecorderPackage, resumes an activity, calls methods off the main thread while the main
 * looper runs, starts the activities the module asks for and hands their results back. The device
 * is a back camera with a 480p profile.
 */
class Host {

    static final String CAMERA = "\uf030";

    final ReactApplicationContext context;
    final MediaRecorderModule module;
    final Activity activity;
    private int requestCode;
    ActivityController<? extends Activity> screen;

    Host(File storage) {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (MediaRecorderModule) new MediaRecorderPackage().createNativeModules(context).get(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
    }

    /** Calls a method as React Native's native-modules thread does, and waits for it. */
    Result call(Consumer<Promise> method) {
        Result result = new Result();
        run(() -> method.accept(result));
        return result;
    }

    void run(Runnable call) {
        Thread thread = new Thread(call, "native-modules");
        thread.start();
        until(() -> !thread.isAlive());
    }

    /** Keeps the main looper running until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 600_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity the module asked for, as the system would. */
    <T extends Activity> T start(Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        screen = Robolectric.buildActivity(type, started.intent).setup();
        return shown(type);
    }

    /** Recreates the started screen from its saved state, as a rotation does. */
    <T extends Activity> T recreate(Class<T> type) {
        screen.recreate();
        return shown(type);
    }

    private <T extends Activity> T shown(Class<T> type) {
        T screen = type.cast(this.screen.get());
        if (screen instanceof MediaRecorderActivity) {
            TextureView preview = find(screen.getWindow().getDecorView(), TextureView.class, null);
            SurfaceTexture surface = new SurfaceTexture(0);
            preview.setSurfaceTexture(surface);
            ((MediaRecorderActivity) screen).onSurfaceTextureAvailable(surface, 1280, 720);
        }
        return screen;
    }

    /** Hands a finished activity's result to the context, as React Native's activity does. */
    void finished(Activity screen) {
        Intent data = shadowOf(screen).getResultIntent();
        context.onActivityResult(activity, requestCode, shadowOf(screen).getResultCode(), data);
    }

    /** The first view of that type whose text holds the label (any, when label is null). */
    static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label == null || ((Button) view).getText().toString().contains(label))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps capture, waits until the recorder has started and gives the button. */
    static Button capture(MediaRecorderActivity screen) {
        Button captureButton = button(screen, CAMERA);
        captureButton.performClick();
        until(() -> !captureButton.getText().toString().contains(CAMERA) || screen.isFinishing());
        if (screen.isFinishing()) throw new AssertionError("the recorder did not start");
        return captureButton;
    }

    /** Records a 4 s take, saves it and hands the result back. */
    void recordAndSave(MediaRecorderActivity screen) {
        Button captureButton = capture(screen);
        idleFor(4000);
        captureButton.performClick();
        button(screen, "Save").performClick();
        finished(screen);
    }

    static Button button(Activity screen, String label) {
        return find(screen.getWindow().getDecorView(), Button.class, label);
    }

    /** The promise JavaScript would get; it prints how it settles. */
    static class Result implements Promise {
        volatile Object value;
        volatile String code;

        @Override
        public void resolve(Object value) {
            this.value = value;
            System.out.println("resolved " + value);
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            System.out.println("rejected " + code + " " + message);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(code, String.valueOf(throwable));
        }
    }
}
