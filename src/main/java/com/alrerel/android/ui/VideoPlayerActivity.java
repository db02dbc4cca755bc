/*
 * Shows a full-screen VideoView that plays the uri from the url extra at once, with a
 * MediaController for play, pause and seeking, in the orientation the orientation extra asks for.
 */
package com.alrerel.android.ui;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a downloaded video. Extras: url (local uri) and orientation (1 portrait, else landscape).
 */
public class VideoPlayerActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing orientation extra reads as 0, so only an explicit 1 gives portrait and every
        // other value gives landscape.
        setRequestedOrientation(getIntent().getIntExtra("orientation", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
