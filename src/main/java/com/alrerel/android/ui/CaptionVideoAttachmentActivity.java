/*
 * Shows one picked video with playback controls and a caption field, and returns the video path
 * and caption to the caller when send is pressed. onCreate sets the layout, then displayVideo
 * builds a MediaController tied to the VideoView and starts loading the video. onAttachedToWindow
 * shows that controller once the window exists. Only the first entry of the inherited filePaths
 * list is used, both for playback and for the result.
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.BindView;

import com.alrerel.android.R;

import java.util.ArrayList;

public class CaptionVideoAttachmentActivity extends CaptionAttachmentActivity {

    @BindView(R.id.caption_text)
    EditText mCaptionEditText;
    @BindView(R.id.video_view)
    VideoView mVideoView;
    @BindView(R.id.video_layout)
    LinearLayout mVideoLayout;
    /**
     * Created in displayVideo and null before it runs, which is why onAttachedToWindow checks it.
     */
    MediaController controller;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caption_video_attachment);
        displayVideo();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(null != controller) {
            controller.show();
        }
    }

    private void displayVideo() {
        controller = new MediaController(this);
        controller.setVisibility(View.VISIBLE);
        controller.setMediaPlayer(mVideoView);
        controller.setAnchorView(mVideoView);
        // Assumes filePaths holds at least one entry. The same first entry is later returned by
        // sendButtonClicked.
        Uri uri = Uri.parse(filePaths.get(0));
        mVideoView.requestFocus();
        mVideoView.setMediaController(controller);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Each video size change attaches the same controller to the video view again.
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mVideoView.setMediaController(controller);
                    }
                });
            }
        });
        mVideoView.setVideoURI(uri);
        // The position is in milliseconds, so playback starts 100 ms in.
        mVideoView.seekTo(100);
        mVideoView.resume();
    }

    @Override
    protected void onKeyboardVisible() {
        super.onKeyboardVisible();
    }

    @Override
    protected void onKeyboardHidden() {
        super.onKeyboardHidden();
    }


    @Override
    public void sendButtonClicked() {
        // Builds two one-element lists under "medias" and "captions", matched by index, and hands
        // the intent to the inherited overload.
        final Intent returnIntent = new Intent();
        final ArrayList<String> videos = new ArrayList<>();
        videos.add(filePaths.get(0));

        final ArrayList<String> captions = new ArrayList<>();
        captions.add(mCaptionEditText.getText().toString());

        returnIntent.putStringArrayListExtra("medias", videos);
        returnIntent.putStringArrayListExtra("captions", captions);
        sendButtonClicked(returnIntent);
    }
}
