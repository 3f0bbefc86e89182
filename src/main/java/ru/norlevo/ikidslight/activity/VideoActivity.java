/*
 * Plays the video whose address arrives in the intent's url extra, with a window progress
 * indicator and a MediaController for playback controls; playback starts as soon as the view is
 * set up.
 */
package ru.norlevo.ikidslight.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import ru.norlevo.ikidslight.R;

public class VideoActivity extends Activity
{
    private VideoView mVideoView;

    public static final String IN_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        setContentView(R.layout.media_view);

        final String urlStr = getIntent().getStringExtra(IN_URL);

        mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoView.setVideoURI(Uri.parse(urlStr));
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        mVideoView.start();

    }
}
