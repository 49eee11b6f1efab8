package com.dorvino.neptu.ui.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

/**
 * Plays the video at the "path" URL (the app's local server streaming a vault file) with
 * "title" in the title bar, and stops when the screen closes.
 */
public class VideoActivity extends ActivityBase {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initTitleViews();
        setTitle(getIntent().getStringExtra("title"));

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("path")));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }
}
