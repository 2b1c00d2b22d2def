/*
 * Checks that the package yields a module named MediaRecorderModule. Also checks that previewVideo
 * plays the given path and resolves with OK once playback completes, even when the player is
 * recreated first.
 */
package com.elvidor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderPackageTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void hostGetsTheModuleAndPreviewResolvesWhenPlaybackEnds() {
        Host host = new Host(storage.getRoot());
        assertEquals("MediaRecorderModule", host.module.getName());

        Host.Result preview = host.call(p -> host.module.previewVideo("/clips/a.mp4", p));
        host.start(MediaPlaybackActivity.class);
        // The recreated player must still hold the path, which is checked on its VideoView.
        MediaPlaybackActivity player = host.recreate(MediaPlaybackActivity.class);
        VideoView video = Host.find(player.getWindow().getDecorView(), VideoView.class, null);
        assertEquals("/clips/a.mp4", shadowOf(video).getVideoPath());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        host.finished(player);
        assertEquals("OK", preview.value);
    }
}
