/*
 * Checks the recorder screen through the host: its localized labels, the shortest and longest
 * take, retake and replay, leaving mid-take, and how startRecorder rejects. Each test gets fresh
 * storage from a TemporaryFolder, so clips under Movies/ElvidorApp never carry over between tests.
 */
package com.elvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() {
        host = new Host(storage.getRoot());
    }

    /**
     * The folder where an identifier's clips land, under the storage root that Host hands to
     * ShadowEnvironment.
     */
    private File movies(String name) {
        return new File(storage.getRoot(), "Movies/ElvidorApp/" + name);
    }

    /**
     * The take's progress bar. Its tint shows whether the take is long enough to keep: red before
     * the minimum is reached, green after it.
     */
    private static ProgressBar bar(MediaRecorderActivity screen) {
        return Host.find(screen.getWindow().getDecorView(), ProgressBar.class, null);
    }

    @Test
    public void filenameRecorderRecordsInDutchAndSavesTheClip() {
        // The slash in the clip name comes back as a dash in the saved file, clip-1.mp4.
        Host.Result result = host.call(p -> host.module.startFilenameRecorder("clip/1", "abc", "nl", p));
        MediaRecorderActivity screen = host.start(MediaRecorderActivity.class);
        Button save = Host.button(screen, "Opslaan");
        assertTrue(Host.button(screen, "Opnieuw opnemen") != null && Host.button(screen, "Opnieuw afspelen") != null);

        // At 2 s a tap does not stop the take and the bar is red. By 3.5 s the bar is green, and a
        // tap stops the take and shows Save in place of the capture button.
        Button captureButton = Host.capture(screen);
        assertEquals(Color.RED, bar(screen).getProgressTintList().getDefaultColor());
        Host.idleFor(2000);
        captureButton.performClick();
        assertFalse("a tap in the first 3 s is ignored", save.isShown());
        Host.idleFor(1500);
        assertEquals(Color.GREEN, bar(screen).getProgressTintList().getDefaultColor());
        captureButton.performClick();
        assertTrue(save.isShown());
        assertFalse(captureButton.isShown());

        save.performClick();
        host.finished(screen);
        assertEquals(new File(movies("abc"), "clip-1.mp4").getPath(), result.value);
    }

    @Test
    public void unknownLanguageShowsEnglishAndRecreationKeepsTheClipName() {
        // fr has no labels of its own, so the screen shows English ones.
        Host.Result result = host.call(p -> host.module.startFilenameRecorder("clip", "abc", "fr", p));
        host.start(MediaRecorderActivity.class);
        // The recreated screen must still save under clip.mp4, which the path check below
        // confirms.
        MediaRecorderActivity screen = host.recreate(MediaRecorderActivity.class);
        assertTrue(Host.button(screen, "Retake") != null && Host.button(screen, "Replay") != null);
        host.recordAndSave(screen);
        assertEquals(new File(movies("abc"), "clip.mp4").getPath(), result.value);
    }

    @Test
    public void leavingDuringATakeStopsIt() {
        Host.Result result = host.call(p -> host.module.startFilenameRecorder("take", "abc", "en", p));
        MediaRecorderActivity screen = host.start(MediaRecorderActivity.class);
        Host.capture(screen);
        Host.idleFor(4000);
        // Pausing and stopping the screen mid-take must end the take: after resuming, Save is
        // there without another tap.
        host.screen.pause().stop();
        Host.idleFor(15000);
        host.screen.restart().resume();
        Host.button(screen, "Save").performClick();
        host.finished(screen);
        assertEquals(new File(movies("abc"), "take.mp4").getPath(), result.value);
    }

    @Test
    public void retakeReplayAndTheFifteenSecondLimit() {
        host.call(p -> host.module.startFilenameRecorder("take", "abc", "en", p));
        MediaRecorderActivity screen = host.start(MediaRecorderActivity.class);
        Button save = Host.button(screen, "Save");
        Host.capture(screen);
        // Save is still hidden at 14.9 s and shows by 15.1 s, because the take ends on its own at
        // 15 s.
        Host.idleFor(14900);
        assertFalse(save.isShown());
        Host.idleFor(200);
        assertTrue("the take runs out at 15 s", save.isShown());

        // Retake brings back the capture button and hides Save.
        Host.button(screen, "Retake").performClick();
        assertTrue(Host.button(screen, Host.CAMERA).isShown());
        assertFalse(save.isShown());
        Button captureButton = Host.capture(screen);
        Host.idleFor(4000);
        captureButton.performClick();
        assertTrue(save.isShown());

        Host.button(screen, "Replay").performClick();
        VideoView video = Host.find(screen.getWindow().getDecorView(), VideoView.class, null);
        // Replay plays the take from its saved path. Save hides while it plays and shows again
        // when playback completes.
        assertEquals(new File(movies("abc"), "take.mp4").getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying() && !save.isShown());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(save.isShown());
    }

    @Test
    public void startRecorderRejects() {
        // With no current activity the module cannot open a screen and rejects at once.
        host.context.onHostResume(null);
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", host.call(host.module::startRecorder).code);
        host.context.onHostResume(host.activity);

        Host.Result back = host.call(host.module::startRecorder);
        MediaRecorderActivity screen = host.start(MediaRecorderActivity.class);
        // Backing out without saving rejects with E_PICKER_CANCELLED.
        screen.onBackPressed();
        host.finished(screen);
        assertEquals("E_PICKER_CANCELLED", back.code);

        // With no camera the screen finishes by itself, and the promise is rejected the same way.
        ShadowCamera.clearCameraInfo();
        Host.Result noCamera = host.call(host.module::startRecorder);
        screen = host.start(MediaRecorderActivity.class);
        assertTrue(screen.isFinishing());
        host.finished(screen);
        assertEquals("E_PICKER_CANCELLED", noCamera.code);

        // Each of 64 results handed straight to the context resolves its own promise with the
        // fileUri extra. The 65th startRecorder is then rejected with E_FILM_LIMIT_REACHED.
        for (int i = 0; i < 64; i++) {
            Host.Result saved = host.call(host.module::startRecorder);
            host.context.onActivityResult(host.activity, 467081, android.app.Activity.RESULT_OK, new Intent().putExtra("fileUri", "/c" + i));
            assertEquals("/c" + i, saved.value);
        }
        assertEquals("E_FILM_LIMIT_REACHED", host.call(host.module::startRecorder).code);
    }

    @Test
    public void reRecordReplacesTheClipOfTheIdentifier() {
        // The first call sets the identifier abc. reRecordSpecificFile keeps that identifier, so
        // the new clip lands in abc under the name given here.
        host.call(p -> host.module.startFilenameRecorder("other", "abc", "nl", p));
        Host.Result result = host.call(p -> host.module.reRecordSpecificFile("clip1", p));
        host.recordAndSave(host.start(MediaRecorderActivity.class));
        assertEquals(new File(movies("abc"), "clip1.mp4").getPath(), result.value);
    }

    @Test
    public void localization() {
        // getTranslation returns null for an unknown language such as de, or for an unknown key
        // such as stop.
        assertEquals("Opslaan", MediaRecorderActivity.RecordingLocalization.getTranslation("nl", "save"));
        assertEquals("Ta om", MediaRecorderActivity.RecordingLocalization.getTranslation("se", "retake"));
        assertEquals("Replay", MediaRecorderActivity.RecordingLocalization.getTranslation("en", "replay"));
        assertNull(MediaRecorderActivity.RecordingLocalization.getTranslation("de", "save"));
        assertNull(MediaRecorderActivity.RecordingLocalization.getTranslation("en", "stop"));
    }
}
