/*
 * Records a short video from the device camera on a screen built entirely in code, then lets the
 * user replay it, retake it or hand its file path back to the calling activity. The camera preview
 * starts once the TextureView's surface is available. A tap on the capture button starts a
 * CountDownTimer and a MediaPrepareTask, which reopens the camera on a background thread,
 * configures a MediaRecorder and starts it. stopRecording is reached from a later tap, the timer's
 * end, a retake or onPause; it releases recorder and camera and shows the overlay holding the
 * retake, replay and save buttons. The fields isRecording, canStopVideo, mCamera and
 * mMediaRecorder carry this state between the UI callbacks and the background task, and button
 * labels come from the nested RecordingLocalization table.
 */
package com.elvidor;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.elvidor.media.CameraHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener of the capture button only, since every other button gets its own
 * anonymous listener, and as the TextureView's surface listener that opens the preview camera.
 */
public class MediaRecorderActivity extends Activity implements View.OnClickListener, TextureView.SurfaceTextureListener {

    private Camera mCamera;
    private TextureView mPreview;
    private VideoView mVideoView;
    private MediaRecorder mMediaRecorder;
    /**
     * Set true by MediaPrepareTask only after the recorder has started, and cleared in
     * stopRecording; a tap, a retake and onPause check it to decide whether a take must be
     * stopped.
     */
    private boolean isRecording = false;
    private static final String TAG = "Recorder";
    private Button captureButton;
    private Button returnButton;
    private Button replayButton;
    private Button retakeButton;
    private Button saveButton;
    private View pulsatingRightCircle;
    private RelativeLayout videoRecordedOverlayLayout;
    private ProgressBar videoRecordingBar;
    private CountDownTimer videoRecordingTimer;
    /**
     * Elapsed recording time in units of 10 ms, so it runs from 0 to 1500 for the 15000 ms
     * maximum, matching the progress bar's max.
     */
    private int videoRecordingProgress = 0;
    private int videoPlaybackProgress = 0;
    /**
     * Output file of the current take; stopRecording deletes it when the recorder fails to stop.
     */
    private File mOutputFile;
    /**
     * ARGB string for Color.parseColor; the leading alpha byte makes the overlay behind the result
     * buttons partly transparent.
     */
    private String colorThemeString = "#CC303030";
    /**
     * Durations in milliseconds. maxDuration bounds the timer, the recorder and the progress bar;
     * the 3000 ms minimum appears in onTick as the progress threshold 300, that is 3000 / 10.
     */
    private int fileCounter,maxDuration = 15000, minDuration = 3000;
    /**
     * Gate read by onClick: false from the start of a take until 3 s have passed, so a tap cannot
     * end a take shorter than the minimum.
     */
    private boolean canStopVideo = true;
    /**
     * savedFileName holds the path of the last output file, which replay plays back and save
     * returns to the caller.
     */
    private String fileName,savedFileName, deviceLanguage = "en", viralIdentifier;
    private Handler mHandler;
    private Runnable mRunnable,updateTime;
    /**
     * Created in onStart and cancelled in onStop, so it runs only while the activity is visible.
     */
    private ObjectAnimator pulseAnimator;


    //********************* Lifecycle events ********************* //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icon font; the camera, retake, replay and save icon strings are drawn with it, so each
        // button using them sets this typeface.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        // The root FrameLayout stacks its children in the order they are added: preview, video
        // view, then the container with the controls on top.
        FrameLayout root = new FrameLayout(this);
        RelativeLayout container = new RelativeLayout(this);
        videoRecordedOverlayLayout = new RelativeLayout(this);


        // Extras are read only on first creation. On recreation the fields come back from the
        // saved state (see onSaveInstanceState).
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                fileName = "Test";
                deviceLanguage = "en";
            }
            else {
                // fileName and identifier are later passed to CameraHelper to name the output
                // file.
                fileName = extras.getString("fileName");
                viralIdentifier = extras.getString("identifier");
                // deviceLanguage selects the localization keys and stays "en" when the extra is
                // absent. A code other than en, nl or se has no labels, so it falls back to "en".
                deviceLanguage = extras.getString("deviceLanguage", deviceLanguage);
                if (RecordingLocalization.getTranslation(deviceLanguage, "save") == null) deviceLanguage = "en";
                Log.d("Lang ", deviceLanguage + " " + viralIdentifier);
            }
        } else {
            // Restored values come from onSaveInstanceState; fileName may already have been
            // sanitized by prepareVideoRecorder before it was saved.
            fileName = savedInstanceState.getString("fileName");
            viralIdentifier = savedInstanceState.getString("identifier");
            deviceLanguage = savedInstanceState.getString("deviceLanguage");
        }

        // White ring drawn around the capture button and pulsed by pulseAnimator; its size and
        // background are set in onStart.
        pulsatingRightCircle = new View(getApplicationContext());
        mPreview = new TextureView(this);
        mVideoView = new VideoView(this);
        captureButton = new Button(this);
        captureButton.setTypeface(font);
        captureButton.setHeight(captureButton.getWidth());
        captureButton.setText(getString(R.string.camera_icon));
        captureButton.setTextSize(35f);
        captureButton.setOnClickListener(this);

        returnButton = new Button(this);
        returnButton.setText("");
        returnButton.setVisibility(View.INVISIBLE);
        returnButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }});


        // Horizontal bar whose max is maxDuration / 10 = 1500, so each unit equals one 10 ms timer
        // tick.
        videoRecordingBar = new ProgressBar(getApplicationContext(),null,android.R.attr.progressBarStyleHorizontal);
        // Scaling the bar five times vertically makes the thin horizontal style visible as a thick
        // strip.
        videoRecordingBar.setScaleY(5);
        videoRecordingBar.setMax(maxDuration / 10);
        videoRecordingBar.setProgress(videoRecordingProgress);

        // Preview and video view occupy the same place; replay and its completion listener toggle
        // which one is visible.
        FrameLayout.LayoutParams layoutParamsPreview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        root.addView(mPreview, layoutParamsPreview);
        FrameLayout.LayoutParams layoutParamsReview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        root.addView(mVideoView, layoutParamsReview);

        FrameLayout.LayoutParams layoutParamsForContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The container is added after both video surfaces so that its buttons and overlay draw
        // above them.
        root.addView(container, layoutParamsForContainer);

        RelativeLayout.LayoutParams videoRecordedOverlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The overlay is the container's first child, so the capture button and ring added after
        // it lie above it.
        container.addView(videoRecordedOverlayLayout,videoRecordedOverlayParams);

        RelativeLayout.LayoutParams layoutParametersForCaptureButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForCaptureButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParametersForCaptureButton.addRule(RelativeLayout.CENTER_VERTICAL);
        container.addView(captureButton, layoutParametersForCaptureButton);

        RelativeLayout.LayoutParams layoutParametersForCaptureButtonCircle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForCaptureButtonCircle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParametersForCaptureButtonCircle.addRule(RelativeLayout.CENTER_VERTICAL);
        container.addView(pulsatingRightCircle, layoutParametersForCaptureButtonCircle);

        RelativeLayout.LayoutParams layoutParametersForReturnButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForReturnButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParametersForReturnButton.addRule(RelativeLayout.BELOW,captureButton.getId());
        container.addView(returnButton, layoutParametersForReturnButton);

        RelativeLayout.LayoutParams layoutParametersForProgressBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForProgressBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The bar sits along the bottom edge at full width.
        container.addView(videoRecordingBar, layoutParametersForProgressBar);


        final FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setContentView(root, rootParams);

        PaintDrawable recordedBackgroundOverlay = new PaintDrawable();
        recordedBackgroundOverlay.getPaint().setColor(Color.parseColor(colorThemeString));
        videoRecordedOverlayLayout.setBackground(recordedBackgroundOverlay);

        retakeButton = new Button(this);
        // Each result button label is the icon glyph at 40 px and the localized word at 20 px,
        // joined by a space; replay and save repeat this pattern. The language was checked against
        // the table above, and en, nl and se each define all five keys.
        SpannableString retakeButtonIcon = new SpannableString(getString(R.string.retake_icon));
        SpannableString retakeStringText = new SpannableString(RecordingLocalization.getTranslation(deviceLanguage, "retake"));
        retakeButtonIcon.setSpan(new AbsoluteSizeSpan(40), 0, getString(R.string.retake_icon).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        retakeStringText.setSpan(new AbsoluteSizeSpan(20), 0, RecordingLocalization.getTranslation(deviceLanguage, "retake").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        CharSequence retakeButtonString = TextUtils.concat(retakeButtonIcon, " ", retakeStringText);
        retakeButton.setText(retakeButtonString);
        retakeButton.setTypeface(font);
        retakeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onRetakeClick(v);
            }
        });
        RelativeLayout.LayoutParams layoutParametersForRetakeButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForRetakeButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParametersForRetakeButton.addRule(RelativeLayout.CENTER_VERTICAL);
        videoRecordedOverlayLayout.addView(retakeButton,layoutParametersForRetakeButton);

        replayButton = new Button(this);
        SpannableString replayButtonIcon = new SpannableString(getString(R.string.replay_icon));
        SpannableString replayStringText = new SpannableString(RecordingLocalization.getTranslation(deviceLanguage, "replay"));
        replayButtonIcon.setSpan(new AbsoluteSizeSpan(40), 0, getString(R.string.replay_icon).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        replayStringText.setSpan(new AbsoluteSizeSpan(20), 0, RecordingLocalization.getTranslation(deviceLanguage, "replay").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        CharSequence replayButtonString = TextUtils.concat(replayButtonIcon, " ", replayStringText);
        replayButton.setText(replayButtonString);
        replayButton.setTypeface(font);
        replayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Replay hides the controls, overlay and preview and plays the saved take in the
                // video view; the completion listener below reverses these changes.
                captureButton.setVisibility(View.INVISIBLE);
                pulsatingRightCircle.setVisibility(View.INVISIBLE);
                videoRecordedOverlayLayout.setVisibility(View.INVISIBLE);
                mPreview.setVisibility(View.INVISIBLE);
                mVideoView.setVideoPath(savedFileName);
                mVideoView.setVisibility(View.VISIBLE);
                videoRecordingBar.setVisibility(View.INVISIBLE);
                mVideoView.start();

            }
        });
        RelativeLayout.LayoutParams layoutParametersForReplayButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForReplayButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParametersForReplayButton.addRule(RelativeLayout.CENTER_VERTICAL);
        videoRecordedOverlayLayout.addView(replayButton,layoutParametersForReplayButton);

        saveButton = new Button(this);
        SpannableString saveStringIcon = new SpannableString(getString(R.string.save_icon));
        SpannableString saveStringText = new SpannableString(RecordingLocalization.getTranslation(deviceLanguage, "save"));
        saveStringIcon.setSpan(new AbsoluteSizeSpan(40), 0, getString(R.string.save_icon).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        saveStringText.setSpan(new AbsoluteSizeSpan(20), 0, RecordingLocalization.getTranslation(deviceLanguage, "save").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        CharSequence saveButtonString = TextUtils.concat(saveStringIcon," ",saveStringText);
        saveButton.setText(saveButtonString);
        saveButton.setTypeface(font);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Save hands the output path back under the extra "fileUri" with RESULT_OK and
                // closes the screen.
                Log.d("Click ", "returnClick");
                Intent data = new Intent();
                data.putExtra("fileUri", savedFileName);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        RelativeLayout.LayoutParams layoutParametersForSaveButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParametersForSaveButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParametersForSaveButton.addRule(RelativeLayout.CENTER_VERTICAL);
        videoRecordedOverlayLayout.addView(saveButton,layoutParametersForSaveButton);

        // Initial state: the capture button and ring are shown, while the overlay and the video
        // view stay hidden until a take exists.
        captureButton.setVisibility(View.VISIBLE);
        pulsatingRightCircle.setVisibility(View.VISIBLE);

        videoRecordedOverlayLayout.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.INVISIBLE);
        videoRecordingBar.setVisibility(View.VISIBLE);
        // The camera is opened only in onSurfaceTextureAvailable, because the preview needs the
        // view's SurfaceTexture to draw into.
        mPreview.setSurfaceTextureListener(this);


        // After playback the overlay and the preview return, but the capture button stays hidden,
        // so the user must choose retake, replay or save.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                captureButton.setVisibility(View.INVISIBLE);
                pulsatingRightCircle.setVisibility(View.VISIBLE);
                videoRecordedOverlayLayout.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.INVISIBLE);
                mPreview.setVisibility(View.VISIBLE);
                videoRecordingBar.setVisibility(View.VISIBLE);
            }
        });


    }

    @Override
    protected void onStart(){
        // Runs on every start, after onCreate has attached layout params to every view, and sizes
        // the controls as fractions of the screen width so the layout scales with the device.
        super.onStart();
        Resources resources = getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final int dWidth = dm.widthPixels;
        final int dHeight = dm.heightPixels;

        RelativeLayout.LayoutParams layoutParametersForCaptureButton = (RelativeLayout.LayoutParams)captureButton.getLayoutParams();
        // Square of 20% of the width with a corner radius of 10% turns the button into a circle;
        // on a 1080 px wide screen it is 216 px with radius 108 and a right margin of 108.
        layoutParametersForCaptureButton.width = (int)(0.2 * dWidth);
        layoutParametersForCaptureButton.height = (int)(0.2 * dWidth);
        layoutParametersForCaptureButton.rightMargin = (int)(0.1 * dWidth);
        captureButton.setLayoutParams(layoutParametersForCaptureButton);
        captureButton.setTextColor(Color.WHITE);
        PaintDrawable captureDrawable = new PaintDrawable(Color.parseColor("#e60000"));
        captureDrawable.setCornerRadius((float)(0.10 * dWidth));
        captureButton.setBackground(captureDrawable);

        RelativeLayout.LayoutParams layoutParametersForRetakeButton = (RelativeLayout.LayoutParams)retakeButton.getLayoutParams();
        layoutParametersForRetakeButton.width = (int)(0.2 * dWidth);
        layoutParametersForRetakeButton.height = (int)(0.2 * dWidth);
        layoutParametersForRetakeButton.leftMargin = (int)(0.1 * dWidth);
        retakeButton.setLayoutParams(layoutParametersForRetakeButton);
        retakeButton.setTextColor(Color.WHITE);
        PaintDrawable retakeDrawable = new PaintDrawable(Color.parseColor("#e70c0c"));
        retakeDrawable.setCornerRadius((float)(0.10 * dWidth));
        retakeButton.setBackground(retakeDrawable);

        RelativeLayout.LayoutParams layoutParametersForReplayButton = (RelativeLayout.LayoutParams)replayButton.getLayoutParams();
        layoutParametersForReplayButton.width = (int)(0.2 * dWidth);
        layoutParametersForReplayButton.height = (int)(0.2 * dWidth);
        replayButton.setLayoutParams(layoutParametersForReplayButton);
        replayButton.setTextColor(Color.WHITE);
        PaintDrawable replayDrawable = new PaintDrawable(Color.parseColor("#a32868"));
        replayDrawable.setCornerRadius((float)(0.10 * dWidth));
        replayButton.setBackground(replayDrawable);

        RelativeLayout.LayoutParams layoutParametersForSaveButton = (RelativeLayout.LayoutParams)saveButton.getLayoutParams();
        layoutParametersForSaveButton.width = (int)(0.2 * dWidth);
        layoutParametersForSaveButton.height = (int)(0.2 * dWidth);
        layoutParametersForSaveButton.rightMargin = (int)(0.1 * dWidth);
        saveButton.setLayoutParams(layoutParametersForSaveButton);
        saveButton.setTextColor(Color.WHITE);
        PaintDrawable saveDrawable = new PaintDrawable(Color.parseColor("#aec35b"));
        saveDrawable.setCornerRadius((float)(0.10 * dWidth));
        saveButton.setBackground(saveDrawable);


        RelativeLayout.LayoutParams layoutParametersForCaptureButtonCircle = (RelativeLayout.LayoutParams)pulsatingRightCircle.getLayoutParams();
        // The ring is 22.5% wide with an 8.75% margin, so its centre sits 20% from the right edge,
        // the same as the button's (10% margin plus half of 20%). On 1080 px that is 94 + 121 ≈
        // 216.
        layoutParametersForCaptureButtonCircle.width = (int)(0.225 * dWidth);
        layoutParametersForCaptureButtonCircle.height = (int)(0.225 * dWidth);
        layoutParametersForCaptureButtonCircle.rightMargin = (int)(0.0875 * dWidth);
        pulsatingRightCircle.setLayoutParams(layoutParametersForCaptureButtonCircle);


        Paint draw = new Paint();
        draw.setAntiAlias(true);
        draw.setColor(Color.WHITE);
        draw.setStyle(Paint.Style.STROKE);
        draw.setStrokeWidth(5);

        // The stroke style makes the oval a 5 px white ring rather than a filled disc.
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.setIntrinsicWidth((int) (0.2 * dWidth));
        sd.setIntrinsicHeight((int) (0.2 * dWidth));
        sd.getPaint().set(draw);
        sd.getPaint().setColor(Color.WHITE);
        sd.getPaint().setStyle(Paint.Style.STROKE);
        sd.getPaint().setStrokeWidth(5);
        sd.getPaint().setAntiAlias(true);

        pulsatingRightCircle.setBackground(sd);


        // The ring scales from 1.0 to 1.2 and back, each half lasting 500 ms, repeating until
        // onStop cancels it.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(pulsatingRightCircle,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f));
        pulseAnimator.setDuration(500);
        pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        pulseAnimator.start();
    }

    // Called from the UI when the user stops or retakes a recording, and when the recording timer finishes
    public void stopRecording() {
        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded; the file
        // of such a take is unusable and is deleted.
        try {
            mMediaRecorder.stop();  // stop the recording
        }
        catch (RuntimeException stopException) {
            // handle cleanup
            mOutputFile.delete();
        }

        // The recorder goes first, and releaseMediaRecorder relocks the camera; the camera is then
        // released entirely, so the next take reopens it in prepareVideoRecorder.
        releaseMediaRecorder(); // release the MediaRecorder object
        mCamera.lock();         // take camera access back from MediaRecorder

        // Update the UI
        setCaptureButtonText(getString(R.string.camera_icon));
        isRecording = false;

        releaseCamera();

        // Hide the capture button UI elements and show the Overlay layout
        captureButton.setVisibility(View.INVISIBLE);
        pulsatingRightCircle.setVisibility(View.VISIBLE);
        videoRecordedOverlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the bar to zero and brings back the capture controls. No camera is opened here; the
     * next capture opens one.
     */
    public void onRetakeClick(View view){

        if (isRecording){
            // If the video was being recorded when the onRetakeClick event was fired, stop the Timer event and the recording
            videoRecordingTimer.cancel();
            stopRecording();
        }

        videoRecordingBar.setProgress(0);
        videoRecordingBar.setMax(maxDuration/10);

        // Show the recording UI elements and hide the Overlay layout
        captureButton.setVisibility(View.VISIBLE);
        pulsatingRightCircle.setVisibility(View.VISIBLE);
        videoRecordedOverlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles a take: stops it when isRecording is true, otherwise starts the timer and the
     * background preparation.
     */
    public void onCaptureClick(View view) {
        if (isRecording) {

            // If the recording is ongoing when the onCaptureClick event is fired, stop the Timer event and the recording
            videoRecordingTimer.cancel();
            // Stopping by tap resets the bar, unlike the timer's end, which fills it.
            videoRecordingBar.setProgress(0);
            stopRecording();
            canStopVideo = true;
        }
        else{
            // Update the UI
            captureButton.setVisibility(View.VISIBLE);
            pulsatingRightCircle.setVisibility(View.INVISIBLE);
            videoRecordedOverlayLayout.setVisibility(View.INVISIBLE);
            // Use a MediaPrepareTask asynctask to initialize the MediaRecorder. Once the task is finished, the media recorder starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                videoRecordingBar.setProgressTintList(ColorStateList.valueOf(Color.RED));
            else
                videoRecordingBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            canStopVideo = false;
            // Ticks about every 10 ms. For example, at millisUntilFinished = 11500 the progress is
            // (15000 - 11500) / 10 = 350, which exceeds 300, so the bar turns green and a tap may
            // stop the take.
            videoRecordingTimer = new CountDownTimer(maxDuration, 10) {

                @Override
                public void onTick(long millisUntilFinished) {
                    videoRecordingProgress = (int)((maxDuration - millisUntilFinished)/10);
                    videoRecordingBar.setProgress(videoRecordingProgress);
                    if(videoRecordingProgress > 300)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            videoRecordingBar.setProgressTintList(ColorStateList.valueOf(Color.GREEN));
                        else
                            videoRecordingBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                        canStopVideo = true;
                    }
                }

                @Override
                public void onFinish() {
                    // 15000 is above the bar's max of 1500; ProgressBar clamps the value to max,
                    // so the bar shows full.
                    videoRecordingBar.setProgress(maxDuration);
                    stopRecording();
                    canStopVideo = true;
                }
            }.start();
            // The timer is already running while the task prepares the recorder, so the bar
            // measures from the tap rather than from the recorder's start.
            new MediaPrepareTask().execute(null, null, null);


        }

    }

    private void setCaptureButtonText(String title) {
        captureButton.setText(title);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fileName", fileName);
        outState.putString("identifier", viralIdentifier);
        outState.putString("deviceLanguage", deviceLanguage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends a take as a tap would, before its timer could stop it with the
        // camera gone.
        if (isRecording) {
            videoRecordingTimer.cancel();
            stopRecording();
        }
        // Both release methods check for null, so they do nothing when stopRecording has already
        // released recorder and camera.
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();              // release the camera immediately on pause event
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart starts a new pulse each time.
        pulseAnimator.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same null-checked releases as onPause, covering a recorder or camera that is still held.
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();              // release the camera when the activity is destroyed
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Reset clears the configuration before release frees it. Locking hands the camera back from
     * the recorder, so mCamera must still be set whenever a recorder exists.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    /**
     * Nulling the field after release makes repeated calls, as from stopRecording, onPause and
     * onDestroy, harmless.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Runs on the AsyncTask's background thread. Returns true only once the camera is attached,
     * the output path is set and prepare succeeded.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean prepareVideoRecorder() {

        // Replaces the field that doInBackground just released with a newly opened camera.
        mCamera = CameraHelper.getDefaultCameraInstance();
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();


        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

        // The 480p profile supplies the remaining defaults only. The frame size is forced to
        // 1280x720, and the preview is set below to the supported size closest to it.
        profile.videoFrameWidth = 1280;
        profile.videoFrameHeight = 720;

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // The preview size is matched to the 1280x720 recording size here, not to the view's size
        // as in onSurfaceTextureAvailable.
        Camera.Size framePreviewSize = CameraHelper.getOptimalPreviewSize(supportedPreviewSizes, profile.videoFrameWidth, profile.videoFrameHeight);
        parameters.setPreviewSize(framePreviewSize.width, framePreviewSize.height);
        mCamera.setParameters(parameters);

        try {
            // The recording camera draws into the same TextureView as the earlier preview.
            mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
            return false;
        }

        // Unlock and set camera to MediaRecorder
        mMediaRecorder = new MediaRecorder();
        // MediaRecorder can use the camera only while it is unlocked; releaseMediaRecorder locks
        // it again.
        mCamera.unlock();

        mMediaRecorder.setCamera(mCamera);

        // Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The recorder itself also stops at 15000 ms, the same limit the timer uses.
        mMediaRecorder.setMaxDuration(maxDuration);

        // The codecs are overridden on the profile before setProfile applies it to the recorder.
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;


        mMediaRecorder.setProfile(profile);

        // Each of / + ' . ^ : , becomes a dash, so "clip.v2:final" becomes "clip-v2-final"; the
        // result is written back into fileName, which later takes and the saved state reuse.
        fileName = fileName.replaceAll("[/+'.^:,]","-");
        mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO, fileName, viralIdentifier);
        // With no output file the method returns false, and MediaPrepareTask then releases the
        // recorder and finishes the activity.
        if (mOutputFile != null) {
            savedFileName = mOutputFile.getPath();
            mMediaRecorder.setOutputFile(mOutputFile.getPath());
        } else {
            return false;
        }

        // Prepare configured MediaRecorder
        try {
            // Both prepare failures release the recorder, which relocks the camera, before
            // reporting false.
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while canStopVideo is false, which is during the first 3 s of a take.
        Log.d("Click ", "captureClick");
        if(canStopVideo)
        onCaptureClick(v);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // The back camera is tried first. The front camera is tried only when the exception
            // message is exactly that text; any other failure leaves mCamera null.
            mCamera = CameraHelper.getDefaultBackFacingCameraInstance();
        } catch (RuntimeException r) {
            if ("Fail to connect to camera service".equals(r.getMessage())) {
                try {mCamera = CameraHelper.getDefaultFrontFacingCameraInstance();}
                catch (Exception e) {
                }
            }
        }
        if (mCamera == null) {
            // No camera: leave as a failed recording does, so the caller receives RESULT_CANCELED.
            Log.e(TAG, "No camera could be opened");
            finish();
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // The preview size is chosen from the supported sizes against the view's current width and
        // height.
        Camera.Size optimalPreviewSize = CameraHelper.getOptimalPreviewSize(supportedPreviewSizes, mPreview.getWidth(), mPreview.getHeight());

        // Preview and picture sizes are the supported ones closest to the view, so setParameters
        // accepts them.
        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        // The picture size is chosen with the same helper from the supported picture sizes.
        Camera.Size optimalPictureSize = CameraHelper.getOptimalPreviewSize(parameters.getSupportedPictureSizes(), mPreview.getWidth(), mPreview.getHeight());
        parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
        mCamera.setParameters(parameters);

        try {
            // A failure here is only logged; the preview is still started.
            mCamera.setPreviewTexture(mPreview.getSurfaceTexture());
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
        }

        mCamera.startPreview();

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture; the camera drawing into it
        // is released on pause.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    //******** Asynctask for initializing the MediaRecorder. *******//
    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The preview camera is released so the camera can be opened again in
            // prepareVideoRecorder, which reassigns the field on its first line.
            if (mCamera != null) mCamera.release();
            if (prepareVideoRecorder()) {
                // isRecording is set on this background thread after start; the UI thread reads it
                // in taps, retakes and onPause.
                mMediaRecorder.start();
                isRecording = true;

            } else {
                // When prepare already released the recorder, mMediaRecorder is null and this call
                // does nothing.
                releaseMediaRecorder();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. On failure the activity finishes without a result, so the
            // caller gets RESULT_CANCELED.
            if(!result){
                finish();
            }

            // Spaces blank the camera icon during the take; stopRecording puts the icon back.
            setCaptureButtonText("     ");
        }
    }

    /**
     * Button labels keyed by language code, an underscore and a string id, as in "se_retake", held
     * in an unmodifiable map built once in the static block.
     */
    public static class RecordingLocalization {

        private static final Map<String, String> translateMap;

        static {
            Map<String, String> aMap = new HashMap<>();
            aMap.put("en_capture","Start");
            aMap.put("en_return","Return");
            aMap.put("en_retake","Retake");
            aMap.put("en_replay","Replay");
            aMap.put("en_save","Save");

            aMap.put("nl_capture","Starten");
            aMap.put("nl_return","Afronden");
            aMap.put("nl_retake","Opnieuw opnemen");
            aMap.put("nl_replay","Opnieuw afspelen");
            aMap.put("nl_save","Opslaan");

            aMap.put("se_capture","Start");
            aMap.put("se_return","Return");
            aMap.put("se_retake","Ta om");
            aMap.put("se_replay","Börja om");
            aMap.put("se_save","Spara");

            translateMap = Collections.unmodifiableMap(aMap);
        }

        public static String getTranslation(String language, String stringID){
            // ("nl", "save") looks up "nl_save" and returns "Opslaan"; ("de", "save") finds no key
            // and returns null, which onCreate uses to fall back to "en".
            return translateMap.get(language+"_"+ stringID);
        }
    }


}
