/*
 * Holds the device camera only while the preview's surface exists: surfaceCreated opens it and
 * applies the stored flip, surfaceChanged starts the preview, and surfaceDestroyed stops and
 * releases it, so photo and video calls need a live surface first. A photo is taken with the JPEG
 * quality read from shared preferences, written to a new file under the app's external pictures
 * directory and shown in the given ImageView. Recording hands the unlocked camera to a
 * MediaRecorder, and stopping takes it back and shows a thumbnail. The Uri and MIME type of the
 * last saved capture are kept for callers to read.
 */
package hk.norvotix.avincam;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The camera's live preview, held while its surface exists; takes photos and records video. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "AVIN_CameraPreview";
    private static final String JPEG_QUALITY_PREFERENCE = "pref_jpegQuality";
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    /**
     * kept even while there is no camera, so surfaceCreated can apply it to each newly opened
     * camera.
     */
    private boolean mFlip;
    private File mVideoFile;
    /**
     * null until a capture has been saved; set together with mOutputMediaFileType so the two
     * match.
     */
    private Uri mOutputMediaFileUri;
    private String mOutputMediaFileType;
    /**
     * with one stream, at most one of the two sounds plays at a time.
     */
    private final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
    private final int mShutterSound, mVideoRecordSound;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
        mShutterSound = mSoundPool.load(context, R.raw.shutter, 1);
        mVideoRecordSound = mSoundPool.load(context, R.raw.video_record, 1);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: taking the camera");
        // setFlip runs after open so an orientation chosen before the surface existed reaches the
        // new camera.
        mCamera = Camera.open();
        setFlip(mFlip);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d(TAG, "setPreviewDisplay failed: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // no width, height or preview size is applied here; the callback only starts the camera
        // opened in surfaceCreated.
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the field is nulled after release so setFlip only records the flag until the next
        // surface is created.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void setFlip(boolean flip) {
        mFlip = flip;
        if (mCamera != null) {
            // 180 turns the preview upside down; 0 keeps the camera's default display orientation.
            mCamera.setDisplayOrientation(flip ? 180 : 0);
        }
    }

    public boolean getFlip() {
        return mFlip;
    }

    public Uri getOutputMediaFileUri() {
        return mOutputMediaFileUri;
    }

    public String getOutputMediaFileType() {
        return mOutputMediaFileType;
    }

    /**
     * a recorder exists only between a successful startRecording and stopRecording, since both the
     * failure path and releaseMediaRecorder null the field.
     */
    public boolean isRecording() {
        return mMediaRecorder != null;
    }

    public void takePicture(final ImageView mediaPreview) {
        Camera.Parameters parameters = mCamera.getParameters();
        // the preference is stored as a string, so it is parsed here; with no stored value "90" is
        // used, and a value that isn't a number makes parseInt throw before any picture is taken.
        parameters.setJpegQuality(Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(getContext()).getString(JPEG_QUALITY_PREFERENCE, "90")));
        mCamera.setParameters(parameters);
        // only the JPEG callback is given, so the shutter sound is played by this class once the
        // data arrives.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                mSoundPool.play(mShutterSound, 1, 1, 0, 0, 1);
                try {
                    // if creating or writing the file throws, the previous Uri, type and thumbnail
                    // stay as they were.
                    File file = newMediaFile("IMG_", ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    mOutputMediaFileUri = Uri.fromFile(file);
                    mOutputMediaFileType = "image/jpeg";
                    mediaPreview.setImageURI(mOutputMediaFileUri);
                } catch (IOException e) {
                    Log.d(TAG, "saving the photo failed: " + e);
                }
                // the camera stops its preview to take a picture
                camera.startPreview();
            }
        });
    }

    public boolean startRecording() {
        mMediaRecorder = new MediaRecorder();
        try {
            mVideoFile = newMediaFile("VID_", ".mp4");
            // the order follows what MediaRecorder requires: unlock and setCamera, then sources
            // before setProfile, then output file and preview surface, then prepare before start.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            mMediaRecorder.setOutputFile(mVideoFile.getPath());
            mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "recording can't start: " + e);
            releaseMediaRecorder();
            return false;
        }
        // the record sound plays only once start has succeeded.
        mSoundPool.play(mVideoRecordSound, 1, 1, 0, 0, 1);
        return true;
    }

    /**
     * needs isRecording to be true; stop comes before release and the thumbnail is built from the
     * finished file.
     */
    public void stopRecording(ImageView mediaPreview) {
        mMediaRecorder.stop();
        releaseMediaRecorder();
        mOutputMediaFileUri = Uri.fromFile(mVideoFile);
        mOutputMediaFileType = "video/mp4";
        mediaPreview.setImageBitmap(ThumbnailUtils.createVideoThumbnail(mVideoFile.getPath(),
                MediaStore.Images.Thumbnails.MINI_KIND));
    }

    /**
     * serves both a failed start and a normal stop, leaving mMediaRecorder null either way.
     */
    private void releaseMediaRecorder() {
        mMediaRecorder.release();
        mMediaRecorder = null;
        // the preview takes the camera back from the recorder
        mCamera.lock();
    }

    /**
     * if external storage is unavailable, getExternalFilesDir returns null and createTempFile then
     * falls back to the default temporary-file directory.
     */
    private File newMediaFile(String prefix, String suffix) throws IOException {
        // createTempFile picks a name that no earlier capture holds
        return File.createTempFile(prefix, suffix,
                getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }
}
