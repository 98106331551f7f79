/*
 * Robolectric tests drive MainActivity through its buttons, thumbnail and key events, and check
 * CameraPreview's state by reading its private fields mCamera, mMediaRecorder and mSoundPool by
 * name, so renaming them breaks these tests. A shadow of Camera swaps takePicture for a real 4x3
 * JPEG so photo tests can check the decoded image. Each test starts from launch, which builds the
 * activity and gives the preview a surface through Start.display. Tests that pause, resume or
 * relaunch call display again, because the surface callbacks only run when display calls them.
 */
package hk.norvotix.avincam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ../shared/JOBS.md. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.JpegCamera.class)
public class AppTest {
    /**
     * kept so a test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraPreview preview;
    private Button photo, video;
    private ImageView mediaPreview;

    // Robolectric's camera, with a real 4x3 picture as its JPEG
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * the Camera this shadow stands for, handed back to the callback as a real camera would
         * be.
         */
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback r, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // the 4-pixel width is what the photo test checks; the shutter and raw callbacks are
            // ignored.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Before
    public void launch() {
        // setup creates, starts and resumes the activity; the preview's surface and camera come
        // only from the display call that follows.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        preview = Start.preview(activity);
        Start.display(preview);
        photo = activity.findViewById(R.id.button_capture_photo);
        video = activity.findViewById(R.id.button_capture_video);
        mediaPreview = activity.findViewById(R.id.media_preview);
    }

    private ShadowCamera camera() {
        // reads the field each time, so after a resume and display it returns the newly opened
        // camera's shadow.
        return shadowOf((Camera) ReflectionHelpers.getField(preview, "mCamera"));
    }

    /**
     * true once the given raw resource has been played by the preview's own pool.
     */
    private boolean played(int sound) {
        return shadowOf(ReflectionHelpers.<SoundPool>getField(preview, "mSoundPool")).wasResourcePlayed(sound);
    }

    private Intent tapThumbnail() {
        mediaPreview.performClick();
        // null when the click starts no activity, as before any capture.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Object viewerContent(Intent intent) {
        // builds the viewer from the same intent the thumbnail sent and returns the single view it
        // set as content.
        return ((ViewGroup) Robolectric.buildActivity(ShowPhotoVideo.class, intent).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    private void startRecording() {
        // camera info and a QUALITY_HIGH profile for camera 0 must exist before the recorder setup
        // can succeed.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 30, 3000000, 1280, 720, 3, 128000, 44100, 2));
        video.performClick();
    }

    @Test
    public void keydownTrueStartsMainActivityInNewTaskAndFalseOrKeyUp251ClosesIt() {
        // the broadcast must start MainActivity with NEW_TASK as its only flag.
        Start.broadcast(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertFalse(activity.isFinishing());
        // keydown false must start nothing and finish the open screen.
        Start.broadcast(false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        launch(); // key-up of 251 closes the screen too, other keys don't
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 251));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenShowsItsButtonsAndPreviewWritesDefaultsAndKeepsScreenOn() {
        assertEquals("flip", ((Button) activity.findViewById(R.id.button_flip)).getText() + "");
        // "90" is expected after launch alone, with no user setting written first.
        assertTrue(camera().isPreviewing());
        assertEquals("90", PreferenceManager.getDefaultSharedPreferences(preview.getContext())
                .getString("pref_jpegQuality", null));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void flipTurnsThePreviewOverAndTheNextLaunchRestoresIt() {
        // a fresh launch is expected flipped at 180; one click turns it to 0 and the relaunch
        // keeps 0, so the choice persists.
        assertEquals(180, camera().getDisplayOrientation());
        activity.findViewById(R.id.button_flip).performClick();
        assertFalse(preview.getFlip());
        assertEquals(0, camera().getDisplayOrientation());
        launch();
        assertFalse(preview.getFlip());
        assertEquals(0, camera().getDisplayOrientation());
    }

    @Test
    public void photoIsSavedWithThePreferredQualityShownAndOpenedInTheViewer() {
        assertNull(tapThumbnail());
        PreferenceManager.getDefaultSharedPreferences(preview.getContext()).edit()
                .putString("pref_jpegQuality", "70").commit();
        photo.performClick();
        // reading 70 back from the camera shows takePicture parsed the changed preference.
        assertEquals(70, ReflectionHelpers.<Camera>getField(preview, "mCamera").getParameters().getJpegQuality());
        assertTrue(played(R.raw.shutter));
        // width 4 comes from JpegCamera's bitmap, so the saved bytes were written and decoded.
        assertEquals(4, mediaPreview.getDrawable().getIntrinsicWidth());
        Intent intent = tapThumbnail();
        assertEquals(preview.getOutputMediaFileUri(), intent.getData());
        assertEquals("image/jpeg", intent.getType());
        assertEquals(4, ((ImageView) viewerContent(intent)).getDrawable().getIntrinsicWidth());
        // each capture gets a new file, so the second photo's Uri differs.
        photo.performClick();
        assertNotEquals(intent.getData(), preview.getOutputMediaFileUri());
    }

    @Test
    public void videoRecordsCameraAndSoundOnlyWhereTheRecorderStartsThenPlaysInTheViewer() {
        video.performClick(); // no camcorder profile yet: the recorder can't be set up
        assertFalse(preview.isRecording());
        // a failed start must leave both buttons in their idle state.
        assertTrue(photo.isEnabled());
        assertEquals("record video", video.getText() + "");
        startRecording();
        assertEquals("stop", video.getText() + "");
        assertFalse(photo.isEnabled());
        assertTrue(played(R.raw.video_record));
        // read while recording, before stopRecording nulls the field.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(preview, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
        assertNull(tapThumbnail());
        video.performClick();
        assertEquals("record video", video.getText() + "");
        assertTrue(photo.isEnabled());
        Intent intent = tapThumbnail();
        // the viewer must receive the very file the recorder wrote.
        assertEquals(recorder.getOutputPath(), intent.getData().getPath());
        assertEquals("video/mp4", intent.getType());
        // START shows the viewer's onCreate began playback.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) viewerContent(intent)).getCurrentVideoState());
    }

    @Test
    public void pauseStopsRecordingAndGivesTheCameraBackAndResumeTakesItAgain() {
        startRecording();
        // the shadow is taken before pause because surfaceDestroyed sets mCamera to null.
        ShadowCamera camera = camera();
        controller.pause();
        // display destroys the surface only if the paused activity has hidden the preview, which
        // is what releases the camera here.
        Start.display(preview);
        assertEquals("video/mp4", preview.getOutputMediaFileType());
        assertEquals("record video", video.getText() + "");
        assertTrue(camera.isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        // after resume, display recreates the surface and opens a new camera, which camera() then
        // reads.
        Start.display(preview);
        assertTrue(camera().isPreviewing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
