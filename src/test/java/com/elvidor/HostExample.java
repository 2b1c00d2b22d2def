/*
 * Drives the library end to end as a host app would: it records and saves one clip, previews it,
 * then runs each merge step in turn. Host.call waits for each method's thread to end before the
 * next step begins.
 */
package com.elvidor;

import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The start: a React Native host app's part, run under Robolectric. Records a clip, previews it,
 * then merges the caption clips and the given videos with the music. Run it with
 * mvn -B -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false -Dcaptions=A,B -Dvideos=/abs/a.mp4,/abs/b.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        ReadableArray captions = Arguments.fromList(Arrays.asList(System.getProperty("captions", "Hello,World").split(",")));
        // With no videos property, splitting an empty string yields one empty entry, so videos
        // holds a single empty string rather than nothing.
        ReadableArray videos = Arguments.fromList(Arrays.asList(System.getProperty("videos", "").split(",")));
        String identifier = System.getProperty("identifier", "example");
        File storage = new File("target/example-storage").getAbsoluteFile();
        System.out.println("files in " + storage);
        Host host = new Host(storage);

        Host.Result recorded = host.call(p -> host.module.startFilenameRecorder("clip1", identifier, "en", p));
        // The recording promise settles only after recordAndSave hands the saved result back, so
        // recorded.value is read afterwards.
        host.recordAndSave(host.start(MediaRecorderActivity.class));

        host.call(p -> host.module.previewVideo((String) recorded.value, p));
        MediaPlaybackActivity player = host.start(MediaPlaybackActivity.class);
        // Ending playback lets the player screen finish with its result.
        shadowOf(Host.find(player.getWindow().getDecorView(), VideoView.class, null)).getOnCompletionListener().onCompletion(null);
        host.finished(player);

        host.call(p -> host.module.startingMerger(identifier, p));
        // Makes one caption clip per caption, by index, before the clip lists are built.
        for (int i = 0; i < captions.size(); i++) {
            int index = i;
            host.call(p -> host.module.createImageVideo(captions, index, p));
        }
        host.call(p -> host.module.createMergeClipArrays(captions, videos, p));
        host.call(host.module::mergeVideos);
        host.call(host.module::createAudio);
        host.call(host.module::mergeTracks);
        host.call(host.module::finishingMerger);
        // cleanup takes no promise, so it goes through run rather than call.
        host.run(host.module::cleanup);
    }
}
