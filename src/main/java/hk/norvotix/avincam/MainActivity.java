/*
 * Shows a live camera preview with buttons to flip the image, take a photo, start or stop video
 * recording, and open the last captured file in ShowPhotoVideo. The CameraPreview is built in
 * initCamera after the layout and the "cam_pref" preferences are set up, so its saved flip state
 * can be restored. The button handlers and lifecycle callbacks all act on that one instance. A
 * screen-dim wake lock is held from onResume to onPause, and an active recording is stopped on
 * pause. A release broadcast for the VGA input, or the key-up of that key, finishes the activity.
 */
package hk.norvotix.avincam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MainActivity extends Activity {
    private static final String TAG = "AVIN_MainActivity";
    // define name for action what trigers us
    private static final String ACTION_TV_INPUT_VGA_1 =
            "android.intent.action.TV_INPUT_VGA_1";
    /**
     * Acquired in onResume and released in onPause, so the screen stays on only while the activity
     * is in the foreground; ACQUIRE_CAUSES_WAKEUP also turns the screen on at acquire.
     */
    private PowerManager.WakeLock mWakeLock;
    private CameraPreview mPreview;
    private Button buttonCapturePhoto, buttonCaptureVideo;
    private ImageView mediaPreview;
    private static final String CAMERA_FLIP_PREFERENCE = "CAMERA_FLIP";
    /**
     * Private preference file that holds only the flip flag; the single editor is reused for every
     * flip click.
     */
    private SharedPreferences cam_pref;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                , "avin:camera");
        Log.d(TAG, "onCreate");
        cam_pref = getSharedPreferences("cam_pref", Context.MODE_PRIVATE);
        editor = cam_pref.edit();

        // add camera flip button
        final Button buttonFlip = findViewById(R.id.button_flip);
        buttonFlip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inverts the current flip state and saves it, so the next onCreate
                        // restores it through initCamera; commit writes synchronously.
                        if (mPreview != null) {
                            boolean b = mPreview.getFlip();
                            mPreview.setFlip(!b);
                            editor.putBoolean(CAMERA_FLIP_PREFERENCE, !b);
                            editor.commit();
                       }
                    }
                }
        );

        // add capture photo button
        mediaPreview = findViewById(R.id.media_preview);

        buttonCapturePhoto= findViewById(R.id.button_capture_photo);
        buttonCapturePhoto.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No null check: mPreview is assigned by initCamera later in this same
                        // onCreate, before any click can be delivered.
                        mPreview.takePicture(mediaPreview);
                    }
                }
        );

        // add capture video button
        buttonCaptureVideo= findViewById(R.id.button_capture_video);
        buttonCaptureVideo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts as a toggle and disables photo capture while recording. The label
                        // and photo button change only if startRecording returns true, so a failed
                        // start leaves the UI idle.
                        if (mPreview.isRecording()){
                            mPreview.stopRecording(mediaPreview);
                            buttonCaptureVideo.setText("record video");
                            buttonCapturePhoto.setEnabled(true);
                        } else {
                            if (mPreview.startRecording()){
                                buttonCaptureVideo.setText("stop");
                                buttonCapturePhoto.setEnabled(false);
                            }
                        }

                    }
                }
        );

        mediaPreview.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The viewer opens only once a file URI and MIME type exist, and never
                        // during a recording.
                        if (mPreview.getOutputMediaFileUri()!= null
                                && mPreview.getOutputMediaFileType() != null
                                && !mPreview.isRecording()) {
                            Intent intent = new Intent(MainActivity.this, ShowPhotoVideo.class);
                            intent.setDataAndType(mPreview.getOutputMediaFileUri(), mPreview.getOutputMediaFileType());
                            startActivityForResult(intent, 0);
                       }
                    }
                }
        );

        // Must run after cam_pref is assigned, since initCamera reads the flip flag from it.
        initCamera();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TV_INPUT_VGA_1);
        // Registered here and unregistered in onDestroy, so the receiver stays active while the
        // activity is paused.
        registerReceiver(trigerReceiver, intentFilter);

    }

    private void initCamera() {
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this);
        // Defaults to true when the flag was never saved, so a first launch shows the flipped
        // image.
        mPreview.setFlip(cam_pref.getBoolean(CAMERA_FLIP_PREFERENCE, true));
        FrameLayout preview = findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        // With false, defaults from R.xml.preferences are applied only on the first run and never
        // overwrite values already set. These go to the default preferences, not to cam_pref.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    private BroadcastReceiver trigerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "triggerReceiver");
            if (intent.getAction().equals(ACTION_TV_INPUT_VGA_1)) {
                // Only a release (keydown false) is acted on here; a press is handled by
                // TrigerIntentReceiver, which launches this activity.
                boolean level = intent.getExtras().getBoolean("keydown");
                if (!level) {
                    // input released: close the app
                    Message msg = new Message();
                    msg.what = MSG_CLOSE_APP;
                    // finish runs later from myHandler rather than inside onReceive.
                    myHandler.sendMessage(msg);
                }
            }
        }
    };

    // handler to take action
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_APP:
                    Log.d(TAG, "MSG_CLOSE_APP");
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    // define handler message id
    private static final int MSG_CLOSE_APP = 1;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "On key up called " + keyCode);
        // Key-up of the VGA input key closes the activity; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_TV_INPUT_VGA_1) {
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();  // Always call the superclass method first
        // Balances the acquire in onResume.
        mWakeLock.release();
        if (mPreview != null) {
            if (mPreview.isRecording()) {
                // Stops the recording and resets the buttons the same way the video button does,
                // so the activity returns in the idle state.
                mPreview.stopRecording(mediaPreview);
                buttonCaptureVideo.setText("record video");
                buttonCapturePhoto.setEnabled(true);
            }
            mPreview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();  // Always call the superclass method first
        mWakeLock.acquire();
        if (mPreview != null) {
            mPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(trigerReceiver);
    }

}
