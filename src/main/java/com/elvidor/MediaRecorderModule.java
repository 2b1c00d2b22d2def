package com.elvidor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaRecorderModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Shared by the recorder and playback activities; onActivityResult reacts only to this code.
     */
    private static final int RECORD_VIDEO_REQUEST = 467081;
    /**
     * JS receives the string values, not the constant names.
     */
    private static final String E_FILM_LIMIT_REACHED = "E_FILM_LIMIT_REACHED";
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_FAILED_TO_SHOW_RECORD = "E_FAILED_TO_SHOW_PICKER";
    private static final String E_NO_VIDEO_DATA_FOUND = "E_NO_IMAGE_DATA_FOUND";
    private static final String E_RECORD_CANCELLED = "E_PICKER_CANCELLED";

    private int imageHeight;
    private int imageWidth;

    private String audioFilePath;

    /**
     * Holds at most one pending promise. Each launch replaces it, and it is cleared after a
     * matching result or a failed launch.
     */
    private Promise mPromise;

    /**
     * Set in onStart and cleared in onFinish. Each CreateTempVideoTask waits on it before starting
     * its command. Volatile, as other threads spin on it.
     */
    private volatile boolean isFFmpegRunning = false;
    /**
     * Set only when a command writing a "finalVideo" file finishes; finishingMerger waits on it.
     */
    private volatile boolean mergingFinished = false;

    private String viralIdentifier;
    private String lastVideoRecorded = "";

    int counter = 100;

    /**
     * At most 64 clips can be started through startRecorder. filmedClips counts every result that
     * returned a fileUri.
     */
    private int clipLimit = 64;
    private int filmedClips = 0;

    /**
     * captionImagePaths and videoPaths are paired by index in mergeVideos, and videoList holds
     * them interleaved.
     */
    private ArrayList<String> captionImagePaths = new ArrayList<>();
    private ArrayList<String> videoPaths = new ArrayList<>();
    private List<String> videoList = new ArrayList<String>();

    public MediaRecorderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "MediaRecorderModule";
    }

    /**
     * Retrieve the files from the parent folder with the specified endings of the files
     *
     * @param parentDir Folder from where should be searched
     * @param ending    Endings of the files that should be searched for
     * @return fileList List with the files
     */
    public List<File> getFileList(File parentDir, String ending) {
        // listFiles() returns null when parentDir is not an existing directory, so the folder must
        // exist. Subfolders are skipped, not searched.
        List<File> fileList = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                if (file.getName().endsWith(ending)) {
                    // Add the file to the file list if it ends with the ending
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }

    /**
     * Remove all intermediary files with a specific ending
     *
     * @param parentDir Folder from where files should be deleted
     * @param ending    Ending of the files that should be deleted
     */
    public void cleanUpTempFiles(File parentDir, String ending) {
        // The folder must exist, as above. Files whose names contain "finalVideo" are never
        // deleted.
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                if (file.getName().endsWith(ending) && !file.getName().contains("finalVideo")) {
                    // Keep the final video, delete everything else
                    file.delete();
                }
            }
        }
    }

    private void cleanUpTempFiles(File parentDir, String ending, String exceptionString) {
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (!file.isDirectory()) {
                if (file.getName().endsWith(ending) && !file.getName().contains(exceptionString)) {
                    // Keep files containing the exception string, delete everything else
                    file.delete();
                }
            }
        }
    }

    /**
     * Create Video from an image with audio of 3 seconds length.
     *
     * @param destinationPath captionPicturePath on where the output video should be saved
     * @param picturePath     Path of the image with a caption on it to create the video from
     * @param imageCaption    Caption that should be appended to the filename of the output video
     * @param baseClipLength  Requested clip length; the command always uses 3 seconds
     */
    public void makeVideoFromImage(String destinationPath, String picturePath, String imageCaption, int baseClipLength) {
        // A '/' in the caption would name a subfolder; it becomes '-' in the file names.
        imageCaption = imageCaption.replace(File.separator, "-");
        // Loops the single image for 3 seconds as 1280x720 yuv420p H.264. With -y, a repeated
        // caption overwrites the earlier clip.
        String imgCmd[] = {"-y", "-loop", "1", "-i", picturePath, "-c:v", "libx264", "-t", "3", "-pix_fmt", "yuv420p", "-vf", "scale=1280:720", destinationPath + "/v" + imageCaption + ".mp4"};

        // The audio step reads this file and the next caption overwrites the image, so this waits
        // until the task has finished and its command has ended.
        AsyncTask<String[], Integer, Void> createTempVideo = new CreateTempVideoTask().execute(imgCmd);
        while (createTempVideo.getStatus() == AsyncTask.Status.RUNNING) ;
        while (createTempVideo.getStatus() != AsyncTask.Status.FINISHED || isFFmpegRunning) ;

        // Adds a silent stereo 44.1 kHz track, cut to the video length by -shortest, so caption
        // clips carry an audio stream like the recorded clips they are concatenated with. It
        // reads the silent v-clip and writes the i-clip.
        String addEmptyAudioTrackCmd[] = {"-y", "-i", destinationPath + "/v" + imageCaption + ".mp4", "-f", "lavfi", "-i", "anullsrc=channel_layout=stereo:sample_rate=44100", "-c:v", "copy", "-shortest", destinationPath + "/i" + imageCaption + ".mp4"};
        AsyncTask<String[], Integer, Void> addAudioToVideo = new CreateTempVideoTask().execute(addEmptyAudioTrackCmd);

        while (addAudioToVideo.getStatus() == AsyncTask.Status.RUNNING) ;
        while (addAudioToVideo.getStatus() != AsyncTask.Status.FINISHED) ;
    }

    @ReactMethod
    public void cancelProcess() {
        // Needs a current activity to reach the FFmpeg instance.
        FFmpeg ffmpeg = FFmpeg.getInstance(getCurrentActivity().getApplicationContext());
        ffmpeg.killRunningProcesses();
    }

    @ReactMethod
    public void cleanup() {
        File musicStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC),
                "ElvidorApp" + File.separator + viralIdentifier);
        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);

        // contains() is case-sensitive when matching the kept names.
        cleanUpTempFiles(musicStorageDir, ".mp3", "filefade");
        // The two-argument overload keeps finalVideo files.
        cleanUpTempFiles(videoStorageDir, ".ts");
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // params may be null; the event is emitted as is.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * React Native Method --> starts the Record Video Activity. The result will be received at onActivityResult
     *
     * @param promise Contains the URI to the UI
     */
    @ReactMethod
    public void startRecorder(final Promise promise) {
        // Only this launcher checks the clip limit; re-record and filename recordings do not.
        if (filmedClips >= clipLimit) {
            promise.reject(E_FILM_LIMIT_REACHED, "Clip Limit Reached");
        } else {
            Activity currentActivity = getCurrentActivity();
            // Check if call Activity exists
            if (currentActivity == null) {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist");
            } else {
                // store the promise to resolve/reject when picker returns data
                mPromise = promise;
                try {
                    final Intent intent = new Intent(currentActivity, MediaRecorderActivity.class);

                    // start the recorder activity
                    currentActivity.startActivityForResult(intent, RECORD_VIDEO_REQUEST);
                } catch (Exception e) {
                    // Clearing the promise stops a later onActivityResult from settling it a
                    // second time.
                    mPromise.reject(E_FAILED_TO_SHOW_RECORD, e);
                    mPromise = null;
                }
            }
        }
    }

    /**
     * React Native Method --> starts an Video Activity of a certain filename to be rerecorded
     *
     * @param promise Contains the URI to the UI
     */
    @ReactMethod
    public void reRecordSpecificFile(String filename, final Promise promise) {
        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);
        Activity currentActivity = getCurrentActivity();

        // Check if call Activity exists
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist");
        } else {
            // store the promise to resolve/reject when picker returns data
            mPromise = promise;
            try {
                final Intent intent = new Intent(currentActivity, MediaRecorderActivity.class);
                intent.putExtra("fileName", filename);
                intent.putExtra("identifier", viralIdentifier);
                intent.putExtra("RecordType", "reRecord");
                // start the recorder activity
                currentActivity.startActivityForResult(intent, RECORD_VIDEO_REQUEST);
            } catch (Exception e) {
                mPromise.reject(E_FAILED_TO_SHOW_RECORD, e);
                mPromise = null;
            }
        }
    }

    /**
     * React Native Method --> starts an Video Activity of a certain filename
     *
     * @param promise Contains the URI to the UI
     */
    @ReactMethod
    public void startFilenameRecorder(String filename, String identifier, String language, final Promise promise) {
        // identifier must not be null, or toString throws here.
        Log.d("Identifier ", identifier.toString());
        // viralIdentifier names the ElvidorApp subfolder used by every later call. Before this or
        // startingMerger sets it, string concatenation yields the folder "ElvidorApp/null".
        this.viralIdentifier = identifier;
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);
        // Example: filename "clip1" and identifier "abc" give .../Movies/ElvidorApp/abc/clip1.mp4.
        // This is set even when the activity check below rejects.
        lastVideoRecorded = mediaStorageDir.getPath() + File.separator + filename + ".mp4";

        Activity currentActivity = getCurrentActivity();

        // Check if call Activity exists
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist");
        } else {
            // store the promise to resolve/reject when picker returns data
            mPromise = promise;
            try {
                final Intent intent = new Intent(currentActivity, MediaRecorderActivity.class);
                intent.putExtra("fileCount", 0);
                intent.putExtra("fileName", filename);
                intent.putExtra("deviceLanguage", language);
                intent.putExtra("identifier", viralIdentifier);
                intent.putExtra("RecordType", "recordFile");

                // start the recorder activity
                currentActivity.startActivityForResult(intent, RECORD_VIDEO_REQUEST);
            } catch (Exception e) {
                mPromise.reject(E_FAILED_TO_SHOW_RECORD, e);
                mPromise = null;
            }
        }
    }

    /**
     * React Native Method --> Starts a Playback activity of the inserted filepath
     *
     * @param filepath URI of the recorded video
     * @param promise  Pass variables to the UI
     */
    @ReactMethod
    public void previewVideo(String filepath, final Promise promise) {
        Log.d("Path", filepath);

        Activity currentActivity = getCurrentActivity();

        // Check if call Activity exists
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity does not exist");
        } else {
            // store the promise to resolve/reject when picker returns data
            mPromise = promise;
            try {
                final Intent intent = new Intent(currentActivity, MediaPlaybackActivity.class);
                intent.putExtra("filePath", filepath);

                // start the playback activity
                currentActivity.startActivityForResult(intent, RECORD_VIDEO_REQUEST);
            } catch (Exception e) {
                mPromise.reject(E_FAILED_TO_SHOW_RECORD, e);
                mPromise = null;
            }
        }
    }

    /**
     * React Native Method --> stores the identifier used by the merging process
     *
     * @param identifier The unique identifier of the process
     * @param promise    Resolved with an empty map
     */
    @ReactMethod
    public void startingMerger(String identifier, final Promise promise) {
        viralIdentifier = identifier;
        WritableMap mergeMap = Arguments.createMap();

        promise.resolve(mergeMap);
    }

    /**
     * React Native Method --> Starts Video Creator
     *
     * @param captionArray Contains the array of the Video captions
     * @param index        Index of the file that should be created
     * @param promise      Resolved with an empty map once the clip is created
     */
    @ReactMethod
    public void createImageVideo(ReadableArray captionArray, int index, final Promise promise) {
        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);
        Log.d("Making clip ", captionArray.getString(index));

        // Must match the name makeVideoFromImage writes ("/i" + caption + ".mp4", '/' as '-'). The
        // order of calls sets which recorded video each caption clip is paired with.
        captionImagePaths.add(videoStorageDir.getPath() + "/i" + captionArray.getString(index).replace(File.separator, "-") + ".mp4");

        createVideoWithCaption(captionArray.getString(index));

        WritableMap mergeMap = Arguments.createMap();

        promise.resolve(mergeMap);
    }

    /**
     * Fills the list of the recorded video paths
     *
     * @param captions Array of the captions (only logged)
     * @param videos   Array of the filenames that were recorded
     * @param promise  Resolved with an empty map
     */
    @ReactMethod
    public void createMergeClipArrays(ReadableArray captions, ReadableArray videos, final Promise promise) {
        // Reset here so finishingMerger waits for this run's final video rather than an earlier
        // one.
        mergingFinished = false;
        Log.d("Arrays", captions + " " + videos);

        // Videos are appended, not replaced. Captions are only logged.
        for (int i = 0; i < videos.size(); i++) {
            videoPaths.add(videos.getString(i));
        }
        Log.d("videoPaths", videoPaths.toString());

        WritableMap mergeMap = Arguments.createMap();
        promise.resolve(mergeMap);
    }

    /**
     * Merges all caption clips and recorded videos into one connected video file
     *
     * @param promise Resolved with an empty map
     */
    @ReactMethod
    public void mergeVideos(final Promise promise) {

        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);

        Log.d("Test Arrays", captionImagePaths.toString() + " " + videoPaths.toString());
        int i = 0;

        // Caption clip i is paired with recorded video i, so videoPaths needs at least as many
        // entries as captionImagePaths; any videos past that count are left out. Example: captions
        // [A, B] and videos [v1, v2, v3] give videoList [iA, v1, iB, v2].
        for (; i < captionImagePaths.size(); i++) {
            videoList.add(captionImagePaths.get(i));
            videoList.add(videoPaths.get(i));
        }

        int j = 1;
        for (String video : videoList) {
            // Each clip is stream-copied into MPEG-TS with h264_mp4toannexb, because the concat
            // protocol below joins files byte by byte. The files are numbered intermediate1.ts
            // upward, and j ends one past the last number.
            String tempFileCommand[] = {"-y", "-i", video, "-c", "copy", "-bsf:v", "h264_mp4toannexb", videoStorageDir.getPath() + "/intermediate" + j + ".ts"};
            AsyncTask<String[], Integer, Void> createTempVideo = new CreateTempVideoTask().execute(tempFileCommand);
            while (createTempVideo.getStatus() == AsyncTask.Status.RUNNING) ;
            j++;
        }

        String concatString = "concat:";
        for (i = 1; i < j; i++) {
            concatString += videoStorageDir.getPath() + "/intermediate" + i + ".ts|";
        }
        // Drops the trailing '|'. If videoList is empty, this strips the ':' instead and leaves
        // just "concat".
        concatString = concatString.substring(0, concatString.length() - 1);
        Log.d("Concat String ", concatString);


        Log.d("Status", "ConcatCmd");
        // aac_adtstoasc turns the ADTS-framed AAC from the TS files back into the form the MP4
        // container stores.
        String cmd[] = {"-y", "-i", concatString, "-c", "copy", "-absf", "aac_adtstoasc", videoStorageDir.getPath() + "/tempVideo.mp4"};
        AsyncTask<String[], Integer, Void> createTempVideo = new CreateTempVideoTask().execute(cmd);

        Log.d("Task Should Start Now ", String.valueOf(createTempVideo.getStatus()));
        while (createTempVideo.getStatus() == AsyncTask.Status.RUNNING) ;

        Log.d("Status", "WaitCmd");
        // This names no output file, so it writes nothing. It only makes the repack wait behind
        // the concat through the task's isFFmpegRunning wait.
        String[] waitcmd = {"-y", "-i", videoStorageDir.getPath() + "/tempVideo.mp4"};
        AsyncTask<String[], Integer, Void> tempTask = new CreateTempVideoTask().execute(waitcmd);
        while (tempTask.getStatus() == AsyncTask.Status.RUNNING) ;

        Log.d("Task Should Be ", String.valueOf(createTempVideo.getStatus()));
        Log.d("Status", "RepackCmd " + videoStorageDir.getPath() + "/tempRepackVideo.mp4");
        // tempRepackVideo.mp4 is what mergeTracks reads. createAudio reads tempVideo.mp4 for its
        // duration.
        String[] repackcmd = {"-y", "-i", videoStorageDir.getPath() + "/tempVideo.mp4", "-acodec", "copy", "-vcodec", "copy", videoStorageDir.getPath() + "/tempRepackVideo.mp4"};
        AsyncTask<String[], Integer, Void> repackVideo = new CreateTempVideoTask().execute(repackcmd);

        while (repackVideo.getStatus() == AsyncTask.Status.RUNNING) ;

        while (repackVideo.getStatus() != AsyncTask.Status.FINISHED) ;
        WritableMap mergeMap = Arguments.createMap();
        promise.resolve(mergeMap);
    }

    /**
     * Builds the background audio track: loops the bundled music to the merged video's length, trims it and fades it in and out
     *
     * @param promise Resolved with an empty map
     */
    @ReactMethod
    public void createAudio(final Promise promise) {
        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);

        File musicStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC),
                "ElvidorApp" + File.separator + viralIdentifier);

        InputStream is = getCurrentActivity().getResources().openRawResource(R.raw.elvidor_loop_music);
        byte[] buffer = null;
        try {

            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();

        } catch (IOException e) {
            Log.e("IOException ", e.getMessage());
        }

        String audioFilename = "background_audio.mp3";
        // Kept in a field because mergeTracks reads the faded audio from here, so createAudio has
        // to run first.
        audioFilePath = musicStorageDir.getPath();

        if (!new File(audioFilePath).exists()) {
            new File(audioFilePath).mkdirs();
        }

        File audioFile = new File(audioFilePath + audioFilename);

        try {
            FileOutputStream saveStream = new FileOutputStream(audioFile.getPath());
            saveStream.write(buffer);
            saveStream.flush();
            saveStream.close();
        } catch (FileNotFoundException e) {
            Log.e("File Not Found ", e.getMessage());
        } catch (IOException e) {
            Log.e("IOException ", e.getMessage());
        }

        FFmpegMediaMetadataRetriever ffRetriever = new FFmpegMediaMetadataRetriever();
        ffRetriever.setDataSource(videoStorageDir.getPath() + "/tempVideo.mp4");
        // Duration metadata is in milliseconds, and integer division truncates it to whole
        // seconds: 47900 becomes 47.
        int videoDuration = Integer.parseInt(ffRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
        videoDuration = videoDuration / 1000;

        ffRetriever.setDataSource(getCurrentActivity(), Uri.parse(audioFilePath + audioFilename));
        int audioDuration = Integer.parseInt(ffRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));

        audioDuration = audioDuration / 1000;
        int loopedAudioDuration = audioDuration;
        int loopAmount = 1;

        // Counts how many copies of the track cover the video. Example: audio 20 s and video 47 s
        // give 20, 40, 60, so loopAmount is 3. The track must last at least one second, otherwise
        // audioDuration is 0 and this loop never ends.
        while (loopedAudioDuration < videoDuration) {
            loopedAudioDuration += audioDuration;
            loopAmount++;
        }

        String concatAudioString = "concat:";
        for (int i = 0; i < loopAmount; i++) {
            concatAudioString = concatAudioString + audioFile.getPath() + "|";
        }
        concatAudioString = concatAudioString.substring(0, concatAudioString.length() - 1);

        String createAudioFileCmd[] = {"-y", "-i", concatAudioString, "-c", "copy", audioFilePath + "/loopedAudioFile.mp3"};
        AsyncTask<String[], Integer, Void> createLoopAudio = new CreateTempVideoTask().execute(createAudioFileCmd);
        while (createLoopAudio.getStatus() == AsyncTask.Status.RUNNING) ;

        ffRetriever.setDataSource(getCurrentActivity(), Uri.parse(audioFile.getPath()));
        audioDuration = Integer.parseInt(ffRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
        audioDuration = audioDuration / 1000;
        ffRetriever.release();
        // Cuts the looped audio to the video's whole-second length, starting at 0.
        String[] trimAudioFileCmd = {"-y", "-ss", "0", "-t", String.valueOf(videoDuration), "-i", audioFilePath + "/loopedAudioFile.mp3", audioFilePath + "/loopedAudioFileTrim.mp3"};
        AsyncTask<String[], Integer, Void> trimLoopAudio = new CreateTempVideoTask().execute(trimAudioFileCmd);
        while (trimLoopAudio.getStatus() == AsyncTask.Status.RUNNING) ;


        // The fade-out starts 4 s before the end: for a 47 s video, st=43 with d=4.
        String fadeAudioFileCmd[] = {"-y", "-i", audioFilePath + "/loopedAudioFileTrim.mp3", "-af", "afade=t=in:ss=0:d=4,afade=t=out:st=" + (videoDuration - 4) + ":d=4", audioFilePath + "/loopedAudioFileFade.mp3"};
        AsyncTask<String[], Integer, Void> fadeLoopAudio = new CreateTempVideoTask().execute(fadeAudioFileCmd);
        while (fadeLoopAudio.getStatus() == AsyncTask.Status.RUNNING) ;

        WritableMap mergeMap = Arguments.createMap();
        promise.resolve(mergeMap);
    }


    /**
     * Combines the repacked video with the faded background audio into the final video
     *
     * @param promise Resolved with the path of the final video
     */
    @ReactMethod
    public void mergeTracks(final Promise promise) {
        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);

        // Video comes from input 0 and is copied; audio comes from input 1 and is encoded to AAC.
        // The "finalVideo" name sets mergingFinished in onFinish and keeps the file out of
        // cleanUpTempFiles.
        String mergeFileCmd[] = {"-y", "-i", videoStorageDir + "/tempRepackVideo.mp4", "-i", audioFilePath + "/loopedAudioFileFade.mp3",
                "-acodec", "aac", "-vcodec", "copy", "-map", "0:v", "-map", "1:a", "-preset", "slow", "-crf", "22", videoStorageDir + "/finalVideo.mp4"};

        AsyncTask<String[], Integer, Void> mergeAudioTask = new CreateTempVideoTask().execute(mergeFileCmd);

        while (mergeAudioTask.getStatus() == AsyncTask.Status.RUNNING && isFFmpegRunning) ;

        Log.d("Pre Status ", mergingFinished + " " + isFFmpegRunning);
        Log.d("Post Status ", mergingFinished + " " + isFFmpegRunning);
        WritableMap mergeMap = Arguments.createMap();
        mergeMap.putString("finalVideoPath", videoStorageDir + "/finalVideo.mp4");
        promise.resolve(mergeMap);
    }

    @ReactMethod
    public void finishingMerger(final Promise promise) {
        Log.d("Finish", isFFmpegRunning + " " + mergingFinished);
        int i = 0;
        // Spins until the finalVideo command's onFinish sets mergingFinished. The counter only
        // triggers a single log line at 1000.
        while (!mergingFinished) {
            if (i == 1000) {
                Log.d("Finish wtf", isFFmpegRunning + " " + mergingFinished);
            }
            i++;
        }

        // This is the only place the three clip lists are reset. Without it, the next merge would
        // append to the old entries.
        captionImagePaths.clear();
        videoPaths.clear();
        videoList.clear();
        WritableMap mergeMap = Arguments.createMap();

        promise.resolve(mergeMap);
    }

    /**
     * Gets the Caption text and constructs an image from that text
     *
     * @param caption Caption Text which should be displayed as image
     */
    @ReactMethod
    public void createVideoWithCaption(String caption) {
        Log.d("WTF Caption", caption);
        // Needs a current activity for the window service and resources.
        WindowManager wm = (WindowManager) getCurrentActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int screenWidth;
        int screenHeight;
        float density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            wm.getDefaultDisplay().getRealSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
            DisplayMetrics metrics = getCurrentActivity().getResources().getDisplayMetrics();
            density = metrics.density;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            density = metrics.density;
        }

        // Takes 48 dp off each side length. Example: 1080x1920 at density 3 gives 936x1776.
        screenWidth = (int) (screenWidth - 48f * density);
        screenHeight = (int) (screenHeight - 48f * density);


        Log.d("Dimensions Picture ", screenWidth + " " + screenHeight);

        // Width and height are swapped to make a landscape bitmap, for example 1776x936. The text
        // is drawn at (screenHeight/2, screenWidth/2), the bitmap centre, and its size is 5% of
        // screenHeight (88.8 px here).
        imageHeight = screenWidth;
        imageWidth = screenHeight;
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);


        // Draw Text
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(0.05f * screenHeight);
        paint.setTextAlign(Paint.Align.CENTER);
        // drawText treats y as the baseline, so the caption sits just above the vertical centre.
        canvas.drawText(caption, screenHeight * 0.5f, screenWidth * 0.5f, paint);


        File pictureStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                "ElvidorApp" + File.separator + viralIdentifier);
        File videoStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + viralIdentifier);

        if (!pictureStorageDir.exists()) {
            if (!pictureStorageDir.mkdirs()) {
                Log.d("CameraSample", "failed to create picture directory");
            }
        }

        if (!videoStorageDir.exists()) {
            if (!videoStorageDir.mkdirs()) {
                Log.d("CameraSample", "failed to create video directory");
            }
        }
        // The image always goes to the same img.jpg, so each caption overwrites the previous one.
        // Its video has to be made before the next caption is drawn.
        String imageFilePath = saveImageFile(bitmap, pictureStorageDir.getPath());
        makeVideoFromImage(videoStorageDir.getPath(), imageFilePath, caption, 3);
    }

    /**
     * Save the Image in the Gallery
     *
     * @param b          Image Bitmap
     * @param parentPath Path where to store the image
     */
    private String saveImageFile(Bitmap b, String parentPath) {
        File pictureOutputFile = new File(
                parentPath + File.separator + "img.jpg");
        OutputStream os;
        try {
            os = new FileOutputStream(pictureOutputFile);
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
            // The bitmap is recycled after compressing and must not be drawn again.
            b.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pictureOutputFile.getPath();
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

        Log.d("Result Code", resultCode + " ");
        // Results for other request codes, or arriving with no pending promise, are ignored.
        if (requestCode == RECORD_VIDEO_REQUEST && mPromise != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mPromise.reject(E_RECORD_CANCELLED, "Recording was cancelled");
            } else if (resultCode == Activity.RESULT_OK) {
                String uri = intent.getStringExtra("fileUri");
                if (uri != null) {
                    Log.d("increasing counter", filmedClips + "");
                    // Only results with a fileUri count toward clipLimit, re-records included.
                    filmedClips++;
                    mPromise.resolve(uri);
                } else {
                    // A result with a "playback" extra and no fileUri resolves with "OK".
                    String didntRecord = intent.getStringExtra("playback");
                    if (didntRecord != null) {
                        mPromise.resolve("OK");
                    } else {
                        mPromise.reject(E_NO_VIDEO_DATA_FOUND, "No Video Data Found");
                    }
                }

            }
            // Cleared after every matching result, so a later result cannot settle it again.
            mPromise = null;
        }
    }

    /**
     * Runs one FFmpeg command, given as an argument array whose last element is the output path.
     */
    private class CreateTempVideoTask extends AsyncTask<String[], Integer, Void> {

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values[0]);
        }

        @Override
        protected Void doInBackground(String[]... params) {
            FFmpeg ffmpeg = FFmpeg.getInstance(getCurrentActivity().getApplicationContext());

            try {
                // Waits until the previous command's onFinish clears the flag, so commands run one
                // at a time. The log label is the command's last argument.
                while (isFFmpegRunning) {
                    Log.d("FFMPEGRuns", params[0][params[0].length - 1] + "");
                }
                ffmpeg.execute(params[0], new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onStart() {
                        Log.d("Start", "Starting FFMPEG " + isFFmpegRunning);
                        isFFmpegRunning = true;
                    }

                    @Override
                    public void onProgress(String message) {
                        Log.d("Progress", message);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d("Failure", message);
                    }

                    @Override
                    public void onSuccess(String message) {
                        Log.d("Success", message);
                    }

                    @Override
                    public void onFinish() {
                        WritableMap eventProgressParameters = Arguments.createMap();
                        // One event per finished command, carrying an empty map.
                        sendEvent(getReactApplicationContext(), "ffmpegProgress", eventProgressParameters);
                        Log.d("Finish", params[0][params[0].length - 1]);
                        // The last argument is taken as the output path. Only a command writing a
                        // file whose name contains "finalVideo" marks the merge as finished.
                        if (params[0][params[0].length - 1].contains("finalVideo")) {
                            Log.d("Finished Merging", "Yes");
                            mergingFinished = true;
                        }
                        // Cleared after mergingFinished is set, so the next queued command can
                        // start.
                        isFFmpegRunning = false;
                    }
                });
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
                // Another command still holds FFmpeg: this one runs once that has ended.
                while (ffmpeg.isFFmpegCommandRunning()) ;
                return doInBackground(params);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
