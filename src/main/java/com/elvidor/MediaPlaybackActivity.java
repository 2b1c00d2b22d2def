/*
 * Plays one video full screen from a file path and reports back to the calling activity once the
 * video ends. onCreate takes the path from the launching intent's extras, or from saved state
 * after recreation. It then builds a frame holding the video view and registers a completion
 * listener. onStart loads the path and starts playback, and onSaveInstanceState keeps the path for
 * recreation.
 */
package com.elvidor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class MediaPlaybackActivity extends Activity {

	private VideoView mVideoView;
	/**
	 * Saved under the key "filePath", the same key the launching intent's extras use.
	 */
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		RelativeLayout contentView = new RelativeLayout(this);

		// Extras are read only on first creation; a recreated player takes the path from its saved
		// state.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				returnToSceneView();
			} else {
				filePath = extras.getString("filePath");
			}
		} else {
			filePath = savedInstanceState.getString("filePath");
		}

		mVideoView = new VideoView(this);
		FrameLayout.LayoutParams videoLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		frameLayout.addView(mVideoView, videoLayout);

		FrameLayout.LayoutParams contentViewLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Added after the video view, so this empty layout sits on top of it and fills the frame.
		frameLayout.addView(contentView, contentViewLayout);
		FrameLayout.LayoutParams frameLayoutLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		setContentView(frameLayout, frameLayoutLayout);

		// Leave the player as soon as the video has finished
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				returnToSceneView();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("Starting", "Start " + filePath);
		// Runs on every start, so coming back to the activity loads the path again and restarts
		// playback.
		mVideoView.setVideoPath(filePath);
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
	}

	private void returnToSceneView(){
		// Used both when playback completes and when onCreate finds no extras, and reports
		// RESULT_OK in both cases before closing.
		Intent output = new Intent();
		setResult(RESULT_OK, output);
		output.putExtra("playback", "OK");
		finish();
	}
	
}
