/*
 * Builds its view in code from the launching intent: a MIME type starting with "video/" gets a
 * VideoView with playback controls that starts at once, and any other type gets an ImageView
 * showing the intent's data Uri.
 */
package hk.norvotix.avincam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

/** Shows the last capture full screen: the photo, or the video playing with its controls. */
public class ShowPhotoVideo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // the launching intent must carry a type, because getType's result is used directly.
        if (intent.getType().startsWith("video/")) {
            VideoView videoView = new VideoView(this);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(intent.getData());
            setContentView(videoView);
            videoView.start();
        } else {
            ImageView imageView = new ImageView(this);
            imageView.setImageURI(intent.getData());
            setContentView(imageView);
        }
    }
}
