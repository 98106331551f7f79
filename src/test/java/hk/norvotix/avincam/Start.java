/*
 * Helpers that launch the app as a device would and stand in for the display's surface lifecycle,
 * used by AppTest and by one test running the whole path. That test broadcasts the input intent,
 * launches MainActivity with the intent it started, and gives its preview a surface.
 */
package hk.norvotix.avincam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/** Starts the app in Robolectric as the device would: see the README. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        broadcast(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        display(preview(Robolectric.buildActivity(MainActivity.class, started).setup().get()));
    }

    static void broadcast(boolean keydown) {
        Application app = RuntimeEnvironment.getApplication();
        // idling the main looper lets receivers and anything they start finish before the call
        // returns.
        app.sendBroadcast(new Intent("android.intent.action.TV_INPUT_VGA_1").putExtra("keydown", keydown));
        shadowOf(app.getMainLooper()).idle();
    }

    static CameraPreview preview(MainActivity activity) {
        // the preview is expected as the first child of the camera_preview frame.
        return (CameraPreview) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    /** Does what the display would: makes the preview's surface while it is shown, else ends it. */
    static void display(CameraPreview preview) {
        FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // each registered callback, CameraPreview among them, gets a created then changed 640x480
        // surface while visible, in that order so the camera is opened before startPreview, or a
        // destroyed one otherwise.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (preview.getVisibility() == View.VISIBLE) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }
}
